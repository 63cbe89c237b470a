/*
 * Describes an inventory item whose fields are filled from packet 45, and whose kind decides how
 * it is drawn, used and released. getItem returns one shared instance per item id. It takes that
 * instance from itemCache or from an entry in itemList, or it creates a new item and asks the
 * server for its data; read then fills that same object in place when the reply arrives. addToList
 * and removeFromList keep CardEntry stacks in a Vector. use adds the item's params to the hero's
 * stats and release subtracts them, so each release must mirror an earlier use.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Class for the items

public final class GameItem implements PacketHandler
{

    /**
     * Builds the label from name plus a kind-specific number, then adds either level or count when
     * that value is non-zero. The text is drawn twice, first in black one pixel right and down and
     * then in gold, which gives a drop shadow clipped to 122 by 17.
     */
    public final void drawName(Graphics g, int x, int y, boolean showLevel, String suffix)
    {
        String s = name;
        // Kinds 5 to 7 show param 5, the one equipment param that use never applies to stats; kind
        // 20 shows params[0] read as a signed short.
        if(params != null && params.length > 0)
            if(kind >= 5 && kind <= 7)
                s += "" + (short)param(5);
            else
            if(kind == 20)
                s += "" + (short)params[0];
        if(showLevel)
        {
            if(level != 0)
                s += "$:" + level;
        } else
        if(count != 0)
            s += "$:" + count;
        if(kind >= 10000 && kind < 20000)
            s += "";
        s += suffix;
        Game.drawClippedText(g, s, x + 4, y + 5, 122, 17, 0);
        Game.drawClippedText(g, s, x + 3, y + 4, 122, 17, 0xffc600);
    }

    public final void drawIcon(Graphics g, int x, int y)
    {
        // Kind 23 and negative indices draw a whole 16 by 16 image from Game.getIconImage, using
        // the absolute index; otherwise a positive index picks a cell from the itemIcons sheet and
        // zero draws nothing.
        if(kind == 23 || iconIndex < 0)
        {
            byte index = iconIndex;
            if(index < 0)
                index = (byte)-index;
            Game.drawImageRegion(g, Game.getIconImage(index), x, y, 0, 0, 16, 16);
            return;
        }
        if(iconIndex <= 0)
            return;
        else
        {
            // Icons are 1-based and stacked seven per column: iconIndex 10 gives (10-1)/7 = 1 and
            // (10-1)%7 = 2, so the source cell is at x 16, y 32.
            Game.drawImageRegion(g, Game.itemIcons, x, y, ((iconIndex - 1) / 7) * 16, ((iconIndex - 1) % 7) * 16, 16, 16);
            return;
        }
    }

    /**
     * Draws a header box with slot, icon and name, then a second box holding a summary line. Below
     * that comes an attribute grid for kinds 4 to 7, or a text box for other kinds that have
     * params. Kinds 2, 3, 4 to 7 and 20 return before writing any summary text when params is null
     * or empty, so the second box stays blank.
     */
    public final void drawPanel(Graphics g, int x, int y)
    {
        g.setColor(0xf6ff);
        g.drawRect(x + 1, y + 1, 108, 24);
        g.setColor(0xff0000);
        g.drawRect(x + 2, y + 2, 106, 22);
        g.setColor(0x101f9a);
        g.fillRect(x + 4, y + 4, 103, 19);
        g.setColor(0xfff600);
        g.drawRect(x + 3, y + 3, 104, 20);
        g.drawLine(x + 22, y + 3, x + 22, y + 21);
        Game.drawSlotBox(g, x + 4, y + 4, 18, 18);
        drawIcon(g, x + 6, y + 6);
        g.setColor(0xffffff);
        g.drawString(name, x + 26, y + 6, 0);
        g.setColor(0xf6ff);
        g.drawRect(x + 1, y + 26, 108, 22);
        g.setColor(0x72ff);
        g.drawRect(x + 2, y + 27, 106, 20);
        g.setColor(0x101f9a);
        g.fillRect(x + 3, y + 28, 105, 19);
        String s = "";
        char ac[] = null;
        if(kind == 1)
            s = "";
        else if(kind == 2)
        {
            if(params == null || params.length == 0)
                return;
            s += "" + (int)params[0];
        } else if(kind == 3)
        {
            if(params == null || params.length == 0)
                return;
            s += "" + (int)params[0];
        } else if(kind == 13)
            s = "回到最近大城";
        else if(kind == 14)
            s = "传送到队长身边";
        else if(kind == 15)
            s = "";
        else if(kind == 16)
            s = "";
        else if(kind == 17)
            s = "";
        else if(kind == 21)
            s = "";
        else if(kind == 23)
            s = "";
        else if(kind == 20)
        {
            if(params == null || params.length == 0)
                return;
            s += (short)params[0] + "";
        } else if(kind >= 10000 && kind <= 30000)
            s = "";
        if(kind == 4 || kind == 5 || kind == 6 || kind == 7)
        {
            if(params == null || params.length == 0)
                return;
            if(kind == 4)
            {
                s += "" + (int)param(5) + "";
                // Kind 4 gets an empty array, so the count below finds nothing and no attribute
                // grid is drawn.
                ac = new char[] {

                };
            } else
            if(kind == 5 || kind == 6 || kind == 7)
                ac = params;
            // Counts the non-zero values among the first eight entries so the grid box can be
            // sized before anything is drawn in it.
            int cnt = 0;
            int slot = 0;
            do
            {
                if(slot >= 8 || slot >= ac.length)
                    break;
                if(ac[slot] != 0)
                    cnt++;
                slot++;
            } while(true);
            // Two attributes fit per row at 13 pixels a row, and a half-filled last row counts as
            // a full row: 5 non-zero values give 3 + 13*2 + 13*1 = 42.
            int h = 3 + 13 * (cnt / 2) + 13 * (cnt % 2);
            if(cnt > 0)
            {
                g.setColor(0xf6ff);
                g.drawRect(x + 1, y + 47, 108, h - 2);
                g.setColor(0x72ff);
                g.drawRect(x + 2, y + 48, 106, h - 4);
                g.setColor(0x101f9a);
                g.fillRect(x + 3, y + 49, 105, h - 5);
                int shown = 0;
                for(int i = 0; i < 8 && i < ac.length; i++)
                    if(ac[i] != 0)
                    {
                        // Places each shown value in two columns 40 pixels apart, 12 pixels per
                        // row. The icon is chosen by the slot i, while the position comes from
                        // shown, so skipped zeros leave no gap.
                        int j = x + 8 + (shown % 2) * 40;
                        int k = y + 50 + (shown / 2) * 12;
                        Game.drawImageRegion(g, Game.attributeIcons, j, k, Game.attributeIconRects[i][0], Game.attributeIconRects[i][1], Game.attributeIconRects[i][2], Game.attributeIconRects[i][3]);
                        Game.drawNumber(g, ac[i], j + 14, k + 3, 0xffffff);
                        shown++;
                    }

            }
            // A ninth param packs two numbers into its high and low byte: 0x0305 gives high 3 and
            // low 5, and each is appended only when positive.
            if(params.length == 9)
            {
                int high = params[8] >> 8;
                int low = params[8] - (high << 8);
                if(high > 0)
                    s += "" + high;
                if(low > 0)
                    s += "" + low;
            }
        } else
        if(kind != 1 && kind != 2 && kind != 3 && params != null && params.length != 0)
        {
            // Each item builds its own description box once, and again at another position
            if(!textShown || textBox.originX != x + 2 || textBox.originY != y + 50)
            {
                textShown = true;
                // Kind 23 shows every param char but the last as text, other kinds show every
                // char, and kind 20 uses fixed text instead.
                String text = kind == 20
                        ? "同等级加20%体力，相差一级分别加减1%的效果"
                        : kind == 23 ? new String(params, 0, params.length - 1) : new String(params);
                textBox = new ChatBox(x + 2, y + 50, 103, 58);
                textBox.setText(text);
            }
            g.setColor(0xf6ff);
            g.drawRect(x + 1, y + 47, 108, 58);
            g.setColor(0x72ff);
            g.drawRect(x + 2, y + 48, 106, 56);
            g.setColor(0x101f9a);
            g.fillRect(x + 3, y + 49, 105, 55);
            textBox.paintLines(g, 0xffffff);
        }
        // Kind 21 is the only kind shown without its count.
        if(kind != 21)
            s += " $:" + count;
        // Text wider than 100 pixels in Game.font is drawn clipped to 100 by 20; shorter text is
        // drawn directly.
        if(Game.font.stringWidth(s) > 100)
        {
            Game.drawClippedText(g, s, x + 4, y + 30, 100, 20, 0xffffff);
            return;
        }
        g.setColor(0xffffff);
        g.drawString(s, x + 4, y + 30, 0);
    }

    // Returns the cached item, requesting its data from the server on first use
    public static GameItem getItem(int itemId)
    {
        // Id 0 means no item, so it is neither cached nor requested.
        if(itemId == 0)
            return null;
        Integer key = new Integer(itemId);
        GameItem item = null;
        if((item = (GameItem)itemCache.get(key)) == null)
        {
            (item = new GameItem()).itemId = itemId;
            int pos = itemList.indexOf(item);
            if(pos != -1)
            {
                // An item already held in itemList is reused, so the cache and the inventory share
                // one object.
                item = ((CardEntry)itemList.elementAt(pos)).item;
            } else
            {
                // Otherwise the new item, still named ???, is cached at once and filled by read
                // when the packet 45 reply arrives. While it stays in itemCache, repeated calls
                // send no further requests.
                Game.network.enqueue(item, 45);
            }
            itemCache.put(key, item);
        }
        return item;
    }

    /**
     * Returns false and changes nothing when the list already has maxStack entries and a new entry
     * is needed, or when the existing stack would pass 99. Kind 17 items are used on the spot
     * instead of stored, but they still need a free entry slot, and their count argument is
     * ignored.
     */
    public static boolean addToList(GameItem item, int count, Vector l, int maxStack)
    {
        if(item.kind == 17)
        {
            if(l.size() >= maxStack)
                return false;
            item.use();
            return true;
        }
        int pos = l.indexOf(item);
        if(pos == -1)
        {
            if(l.size() >= maxStack)
                return false;
            CardEntry ce;
            (ce = new CardEntry()).item = item;
            ce.count += count;
            l.addElement(ce);
        } else
        {
            int newCount = (((CardEntry)l.elementAt(pos)).count + count);
            // With 95 held, adding 5 gives 100, so the add is refused and the stack stays at 95.
            if(newCount > 99)
                return false;
            ((CardEntry)l.elementAt(pos)).count += count;
        }
        return true;
    }

    public static void removeFromList(CardEntry card, int count, Vector l)
    {
        // Removing the whole stack drops the entry; removing less only lowers its count.
        if(card.count == count)
        {
            // An item leaving itemList goes back into itemCache, because getItem would no longer
            // find it through the list.
            if(l.equals(itemList))
                itemCache.put(new Integer(card.item.itemId), card.item);
            l.removeElement(card);
        } else
        {
            card.count -= count;
        }
    }

    /**
     * Applies the item by kind. Consumables change the hero's stats directly, and equipment adds
     * its params and records itself as equipped. Travel and special kinds go through sendRequest,
     * which skips the send while the same command still awaits its reply.
     */
    public final void use()
    {
        PlayerStats pStats = Game.hero.getStats();
        switch(kind)
        {
        case 2: // HP
            // Restores param 0 and caps at the maximum: hp 80 of 100 plus 50 ends at 100.
            pStats.hp += param(0);
            if(pStats.hp > pStats.maxHp) {
                pStats.hp = pStats.maxHp;
            }
            break;
        case 3: // MP
            pStats.mp += param(0);
            if(pStats.mp > pStats.maxMp) {
                pStats.mp = pStats.maxMp;
            }
            break;
        case 20:
            // Stamina: +20% at equal level, one percent more or less per level of difference, capped at 100
            Game.hero.getStats().stamina += 20 - Game.hero.getStats().level + param(0);
            if(Game.hero.getStats().stamina > 100) {
                Game.hero.getStats().stamina = 100;
            }
            break;
        case 21:
            Game.network.sendRequest(this, 102);
            break;
        case 23:
            // 23 % 5 puts kind 23 in equipped slot 3, clear of kinds 5, 6 and 7, which use slots
            // 0, 1 and 2.
            PlayerData.equippedItems[kind % 5] = this;
            break;
        case 4:
            // Equip, replacing the previously equipped item
            if(PlayerData.selectedItem != null) {
                // Releasing first subtracts the old item's bonuses, so only one kind 4 item's
                // stats apply at a time.
                PlayerData.selectedItem.release();
            }
            PlayerData.selectedItem = this;
            pStats.power += param(0);
            pStats.defense += param(1);
            pStats.agility += param(2);
            pStats.accuracy += param(3);
            pStats.evasion += param(4);
            break;
        case 13:
            // Return to the nearest main city
            if(!PlayerData.session.onEscort) {
                // Moves only when locationCode/1000 differs from locationCode%100. The map is
                // loaded by the thousands part, and request 80 is sent even when no map data is
                // found.
                if (Game.locationCode/1000 != Game.locationCode%100) {
                    byte mapFile[];
                    if((mapFile = Registry.loadMapData((short) (Game.locationCode/1000))) != null) {
                        Registry.clear();
                        Game.currentMap = Registry.parseMap(mapFile, (short) (Game.locationCode / 1000));
                        Game.enterMap(Game.currentMap, (byte)1);
                    }
                    Game.network.sendRequest(this, 80);
                } else {
                    Game.showMessage(-1, 1, "已经在主城，无法传送", -1); // you are already in city
                    return;
                }
            } else {
                Game.showMessage(-1, 1, "护送任务中，无法传送", -1); // you can't teleport during an escort mission
            }
            break;
        case 14:
            // Teleport to the team leader
            if(!PlayerData.session.onEscort) {
                Game.network.sendRequest(this, 82);
            } else {
                Game.showMessage(-1, 1, "护送任务中，无法传送", -1); // you can't teleport during an escort mission
            }
            break;
        case 15:
        case 16:
        case 17:
            Game.network.sendRequest(this, 78);
            break;
        case 6:
        case 5:
        case 7:
            pStats.power += param(0);
            pStats.defense += param(1);
            pStats.agility += param(2);
            pStats.accuracy += param(3);
            pStats.evasion += param(4);
            // Params 6 and 7 raise the maxima without touching current HP or MP; release lowers
            // them and clamps.
            pStats.maxHp += param(6);
            pStats.maxMp += param(7);
            PlayerData.equippedItems[kind % 5] = this;
            break;
        case 1:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 18:
        case 19:
        case 22:
        default:
            break;
        }
    }

    public final void release()
    {
        PlayerStats pStats = Game.hero.getStats();
        switch(kind) {
        case 20:
            break;
        case 1:
        case 2:
        case 3:
            break;
        case 4:
            // Unequip
            itemCache.put(new Integer(itemId), this);
            pStats.power -= param(0);
            pStats.defense -= param(1);
            pStats.agility -= param(2);
            pStats.accuracy -= param(3);
            pStats.evasion -= param(4);
            PlayerData.selectedItem = null;
            break;
        case 6:
        case 5:
        case 7:
            pStats.power -= param(0);
            pStats.defense -= param(1);
            pStats.agility -= param(2);
            pStats.accuracy -= param(3);
            pStats.evasion -= param(4);
            pStats.maxHp -= param(6);
            pStats.maxMp -= param(7);
            // Clamps current values after the maxima drop: hp 120 with maxHp falling from 130 to
            // 100 becomes 100.
            if(pStats.hp > pStats.maxHp) {
                pStats.hp = pStats.maxHp;
            }
            if(pStats.mp > pStats.maxMp) {
                pStats.mp = pStats.maxMp;
            }
        // Kinds 5 to 7 fall through to here, so their equipped slot is cleared as well.
        case 23:
            PlayerData.equippedItems[kind % 5] = null;
            break;
        default:
            break;
        }
    }

    // Parameter value at the given index, 0 when the item data does not include it
    private char param(int index)
    {
        return params != null && index >= 0 && index < params.length ? params[index] : 0;
    }

    /**
     * Counts as equal to another GameItem or a CardEntry with the same itemId, which lets
     * Vector.indexOf search CardEntry lists with a GameItem.
     */
    public final boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj instanceof GameItem)
        {
            if(((GameItem)obj).itemId == itemId)
            {
                return true;
            }
            return false;
        } else
            if(obj instanceof CardEntry)
            {
                if(((CardEntry)obj).item.itemId == itemId)
                {
                    return true;
                }
                return false;
            } else
            {
                return false;
            }
    }

    public final void write(int packetId, DataOutputStream output)
        throws Exception
    {
        // Every request starts with the item id; request 82 adds the hero's id, map number and
        // position.
        output.writeInt(itemId);
        if(packetId == 82)
        {
            output.writeLong(Game.hero.playerId);
            output.writeShort(Game.mapNumber);
            output.writeInt(Game.playerPosition);
        }
    }

    public final void read(int packetId, DataInputStream input)
        throws Exception
    {
        // Reply 82 carries no data; it only sets Game.teleportReplied.
        if(packetId == 82)
        {
            Game.teleportReplied = true;
            return;
        }
        if(packetId == 45)
        {
            // Fields must be read in this order: kind, id, count, name, icon, byte length, chars.
            kind = input.readShort();
            itemId = input.readInt();
            count = input.readShort();
            name = Game.readString(input);
            iconIndex = input.readByte();
            // length in bytes, two per char
            short i = input.readShort();
            if(i == 0)
                return;
            // An 18-byte length gives 9 chars, the layout whose last char drawPanel splits into
            // two numbers; a length of 0 leaves params unchanged.
            params = new char[i / 2];
            for(int j = 0; j < i / 2; j++)
            {
                params[j] = input.readChar();
            }

        }
    }

    public GameItem()
    {
        level = -1;
        spareId = -1;
        // Shown as the name until packet 45 fills the item.
        name = "???";
        textShown = false;
    }

    public int level;

    public int spareId;

    public int itemId;

    public String name;

    /**
     * Selects behaviour in drawName, drawIcon, drawPanel, use and release.
     */
    public short kind;

    // icon index; negative values select a separate icon image
    public byte iconIndex;
    public int count;
    /**
     * Holds CardEntry stacks; getItem searches it, and removeFromList re-caches items taken from
     * it.
     */
    public static Vector itemList = new Vector(24);
    public static Vector cachedList = new Vector(24);
    /**
     * Meaning depends on kind. For kinds 2 and 3, param 0 is the amount; for 4 to 7, params 0 to 4
     * are stat bonuses and 6 and 7 are max HP and MP; most other kinds hold description text.
     */
    public char params[];
    /**
     * Built and reused by drawPanel; textShown records that a box exists.
     */
    public ChatBox textBox;
    public boolean textShown;
    /**
     * Keyed by Integer item id; holds unfilled items as well as loaded ones.
     */
    private static Cache itemCache = new Cache(32);

}
