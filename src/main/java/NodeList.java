/**
 * Keeps a circular doubly linked list around a sentinel head that points to itself when the list
 * is empty. Both append methods insert right after head, so head.prev is the oldest node and
 * getFirst returns nodes in insertion order. clear unlinks them one by one, then resets the
 * sentinel.
 */
public final class NodeList
{

    public LinkNode getFirst()
    {
        LinkNode first;
        return (first = head.prev) == head ? null : first;
    }

    public LinkNode appendNode(LinkNode node)
    {
        node.next = head.next;
        node.prev = head;
        node.prev.next = node;
        node.next.prev = node;
        return node;
    }

    public LinkNode append(Object obj)
    {
        LinkNode node = new LinkNode(obj, head, head.next);
        node.prev.next = node;
        node.next.prev = node;
        return node;
    }

    public void clear()
    {
        LinkNode node;
        while((node = getFirst()) != null) 
            node.unlink();
        head.next = head.prev = head;
    }

    public NodeList()
    {
        head = new LinkNode("head", null, null);
        head.next = head.prev = head;
    }

    public LinkNode head;
}
