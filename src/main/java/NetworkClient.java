/*
 * Runs the client side of a framed request and reply protocol over one stream connection. enqueue
 * sends each request as a sequence byte, a length short and a body made of a command byte plus the
 * handler's bytes, and records the handler under that sequence in pending. The thread's run loop
 * reads frames and passes each body to the handler matched by sequence, or to gameHandler for
 * sequence -1 or a negative packet id. sendRequest adds a per-command guard in inFlight and a
 * pending flag on gameHandler; handleResponse clears both when the reply arrives.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// Class that handle connection to the server

public final class NetworkClient extends Thread
    implements Protocol {


    /**
     * If opening fails, the message is shown and the thread is not started, so pending and
     * inFlight stay null.
     */
    public NetworkClient(NetCallback callback)
    {
        buffer = new ByteArrayOutputStream();
        bufferOut = new DataOutputStream(buffer);
        closed = false;
        try {
            connection = (StreamConnection)Connector.open(Settings.preference, Connector.READ_WRITE, true);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            // handshake byte
            output.writeByte(Protocol.header[0]);
            pending = new Hashtable(8);
            inFlight = new Hashtable(4);
            gameHandler = callback;
            start();
            return;
        } catch(Exception exception){
            Game.showMessage(-100, 1, "" + exception.getMessage(), -1);
            return;
        }
    }

    public synchronized void close()
    {
        try
        {
            // closed is set first so the reader loop stops at its next check, and each stream is
            // closed in its own try so one failure does not skip the rest.
            closed = true;
            if(input != null)
            {
                input.close();
                input = null;
            }
        } catch(IOException e) { }
        try
        {
            if(output != null)
            {
                output.close();
                output = null;
            }
        } catch(IOException e) { }
        try
        {
            if(connection != null)
            {
                connection.close();
                connection = null;
            }
        } catch(IOException e) { }
    }

    public void run()
    {
        try
        {
            do
            {
                if(closed) break;
                Thread.yield();
                int pSeq = input.readByte();
                short pLen = input.readShort();
                DataInputStream streamSource;
                // Length 0 has no body. Positive lengths are buffered, so a handler that reads too
                // little or too much stays inside its frame; a negative length lets the handler
                // read straight from the socket.
                if(pLen == 0)
                {
                    // empty reply: only completes the pending request
                    handleResponse((Object[])pending.remove(new Byte((byte)pSeq)));
                    continue;
                } else
                {
                    if(pLen > 0)
                    {
                        byte sourceData[] = new byte[pLen];
                        input.readFully(sourceData, 0, pLen);
                        streamSource = new DataInputStream(new ByteArrayInputStream(sourceData));
                    } else
                    {
                        streamSource = input;
                    }
                    // Sequence -1 marks a packet the server sends on its own; a sequence with no
                    // pending request is skipped.
                    if(pSeq == -1)
                    {
                        currentHandler = gameHandler;
                    } else
                    if(handleResponse((Object[])pending.remove(new Byte((byte)pSeq))))
                        continue;
                }
                // readId keeps the sequence in case reading the id byte fails, so the error
                // message still names a number.
                int readId = pSeq;
                try
                {
                    // negative packet ids always go to the game handler
                    if((readId = streamSource.readByte()) < 0)
                    {
                        currentHandler = gameHandler;
                    }

                    currentHandler.read(readId, streamSource);

                }
                catch(Exception exception)
                {
                    // A failing handler is reported and the loop carries on; only errors outside
                    // this block, such as a broken connection, end the thread.
                    Game.showMessage(-1, 1, "" + readId + " " + exception, -1);
                }


            } while(true);
        }
        catch(Exception e )
        {
            close();
            Game.showMessage(-100, 1, "网络连接中断，请重新启动游戏.", -1);
        }
    }

    // Selects the handler of the answered request; true when no request is pending under that sequence
    private boolean handleResponse(Object data[])
    {
        if(data == null)
        {
            return true;
        } else
        {
            currentHandler = (PacketHandler)data[0];
            //  data[1] is the packet id sent to the server
            gameHandler.setPending(((Integer)data[1]).intValue(), false);
            inFlight.remove(data[1]);
            return false;
        }
    }

    public synchronized void enqueue(PacketHandler handler, int cmd)
    {
        try
        {
            // The body goes into the shared buffer first so its length is known before the frame
            // header is written; synchronized keeps two callers from mixing their bytes in the
            // buffer.
            bufferOut.writeByte(cmd);
            handler.write(cmd, bufferOut);

            // The buffer is reset after each packet
            output.writeByte(sequence);
            output.writeShort(buffer.size());
            output.write(buffer.toByteArray(), 0, buffer.size());
            buffer.reset();
            output.flush();
            pending.put(new Byte(sequence), new Object[] {
                handler, new Integer(cmd)
            });
            // Sequences run from 0 to 127 and then restart at 2, so they never reach -1, which run
            // reserves for server packets, and never overflow the byte.
            if(sequence == 127) {
                sequence = 2;
            } else {
                sequence++;
            }
        }
        catch(Exception exception)
        {
            Game.showMessage(-1, 1, "" + cmd + " " + exception, -1);
        }
    }

    public void sendRequest(PacketHandler handler, int cmd)
    {
        // While a command awaits its reply, a repeat is not sent, but its handler replaces the
        // stored one in inFlight.
        if(inFlight.put(new Integer(cmd), handler) != null) {
            return;
        }
        enqueue(handler, cmd);
        gameHandler.setPending(cmd, true);
    }

    public void onTick(int event, long time)
    {
        if(event == 0)
        {
            // Event 0 sends command 0, written by gameHandler, under the same repeat guard.
            sendRequest(gameHandler, event);
        }
    }

    public boolean closed;
    public StreamConnection connection;
    public DataInputStream input;
    public DataOutputStream output;
    public ByteArrayOutputStream buffer;
    public DataOutputStream bufferOut;
    public NetCallback gameHandler;
    public PacketHandler currentHandler;
    public Hashtable pending;
    public Hashtable inFlight;
    public byte sequence;
}
