/*
 * A background thread that batches queued requests into one HTTP POST and hands each part of the
 * reply to a handler. sendRequest records a pending handler per command and enqueues an entry
 * under a sequence byte. run waits for entries, writes a header and then each entry's sequence,
 * command and body, posts the result, and reads the reply as records of a sequence byte, a flag
 * byte and, if the flag is nonzero, a command byte with its body. onTick advances state, which run
 * sets during a round, and replaces the thread when a send stalls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkThread extends Thread implements Protocol {

	public boolean stopped;
	/**
	 * Values as used: 1 while posting, 3 once the post is sent, and 2 and 4 after onTick advances
	 * those; the thread starts at 4.
	 */
	public byte state = 4;
	public HttpConnection connection;
	public DataOutputStream outStream;
	public DataInputStream inStream;
	public PacketHandler currentHandler;
	public static NetCallback owner;
	public long lastActivity;
	public static String serverHost;
	public static int failCount = 0;
	public static Cache queue;
	public static Hashtable pendingCallbacks;
	/**
	 * Sequences run from 2 to 127 and wrap back to 2; -1 in a reply marks a record for the owner.
	 */
	public static byte sequence = 2;

	/**
	 * The queue and pending map are static, and the restart constructor leaves them untouched, so
	 * queued requests carry over to the new thread.
	 */
	public NetworkThread(NetCallback owner) {
		queue = new Cache();
		pendingCallbacks = new Hashtable(4);
		NetworkThread.owner = owner;
		start();
	}

	public NetworkThread() {
		countFailure();
		start();
	}

	public final synchronized void requestStop() {
		stopped = true;
		// Wakes run if it is waiting on an empty queue, so it sees stopped and exits.
		notify();
	}

	/**
	 * After five failures with no successful send in between, this shows a disconnect message,
	 * marks the game offline and stops the thread.
	 */
	private void countFailure() {
		failCount++;
		if (failCount > 4) {
			Game.connected = false;
			Game.showMessage(-100, 1, "网络连接中断，请重新启动游戏.", -1);
			stopped = true;
		}
	}

	public final void run() {
		while (!stopped) {
			try {
				synchronized (this) {
					// Entries leave the queue only when their reply arrives, so a failed round
					// posts them again.
					if (queue.size == 0) {
						Thread.yield();
						wait();
					}
				}
				if (!stopped) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					// Mode 2 goes through a fixed proxy and names the real host in X-Online-Host;
					// other modes connect to the host directly.
					if (Game.connMode == 2) {
						connection = (HttpConnection) Connector.open(
								"http://10.0.0.172:80/tribe/GameComm",
								Connector.READ_WRITE, true);
						connection.setRequestProperty(
								"X-Online-Host", serverHost);
					} else {
						connection = (HttpConnection) Connector.open(
								"http://" + serverHost + "/tribe/"
										+ "GameComm");
					}
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection",
							"Keep-Alive");
					outStream = new DataOutputStream(buf);
					// The body starts with the eight header bytes from Protocol.
					outStream.write(header, 0, 8);
					Object[][] queueSnapshot = queue.toArray();

					// Entries are written in the reverse of the order toArray returns.
					for (int i = 0; i < queueSnapshot.length; i++) {
						Object[] entry = (Object[]) queueSnapshot[queueSnapshot.length
								- 1 - i][1];
						byte seq = ((Byte) entry[0]).byteValue();
						// The command is cut to one byte, so 92 stays 92 but a value of 256 or
						// more would wrap.
						byte cmd = ((Integer) entry[1]).byteValue();
						outStream.writeByte(seq);
						outStream.writeByte(cmd);
						try {
							((PacketHandler) entry[2]).write(cmd, outStream);
						} catch (Exception exc) {
							Game.showMessage(-1, 1, "解包错误 cmd:"
									+ cmd + " "
									+ exc, -1);
							throw exc;
						}
					}

					// The whole body is built in memory first, so an exception in any handler's
					// write ends the round before anything is sent.
					outStream = connection.openDataOutputStream();
					byte[] data = buf.toByteArray();
					state = 1;
					outStream.write(data, 0, data.length);
					buf.reset();
					outStream.close();
					outStream = null;
					state = 3;
					failCount = 0;

					int statusCode = connection.getResponseCode();
					if (statusCode != HttpConnection.HTTP_OK) {
						// A non-OK reply removes nothing from the queue, so the same requests are
						// posted again after the pause.
						Thread.sleep(50L);
					} else {
						inStream = connection.openDataInputStream();
						byte[] tempBuf = new byte[128];
						int bytesRead = 0;

						while ((bytesRead = inStream.read(tempBuf, 0,
								tempBuf.length)) != -1) {
							buf.write(tempBuf, 0, bytesRead);
						}

						inStream.close();
						inStream = new DataInputStream(
								new ByteArrayInputStream(
										buf.toByteArray()));
						buf.reset();

						int seqByte;
						// Each record starts with a sequence byte, and parsing runs to the end of
						// the buffered reply.
						while ((seqByte = inStream.read()) > -1) {
							// sequence -1 is not a queued request; the owner handles it
							if ((byte) seqByte == -1) {
								currentHandler = owner;
							} else {
								Object[] packetEntry = (Object[]) queue
										.remove(new Byte((byte) seqByte));
								if (packetEntry == null) {
									// A sequence with no queued entry stops parsing the rest of
									// the reply.
									break;
								}
								currentHandler = (PacketHandler) packetEntry[2];
								// Removing the pending handler lets sendRequest accept this
								// command again, and the owner is told it is no longer pending.
								pendingCallbacks
										.remove(packetEntry[1]);
								owner.setPending(((Integer) packetEntry[1])
										.intValue(), false);
							}

							// A zero flag means the record has no body.
							if (inStream.readByte() == 0) {
								continue;
							}

							byte cmdByte = inStream.readByte();
							// A negative command goes to the owner, whatever the sequence.
							if (cmdByte < 0) {
								currentHandler = owner;
							}
							currentHandler.read(cmdByte, inStream);
						}
					}
				}
			} catch (Exception exc) {
				// Any failure drops this round after a short pause and counts towards ending the
				// session. The finally block closes the streams.
				countFailure();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ie) {
				}
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
						inStream = null;
					}
				} catch (Exception exc) {
				}

				try {
					if (connection != null) {
						connection.close();
						connection = null;
					}
				} catch (Exception exc) {
				}
			}
		}
	}

	/**
	 * Runs under the same lock as run's wait; the entry is [sequence, command, handler], keyed by
	 * its sequence.
	 */
	public final synchronized void enqueue(PacketHandler handler, int cmd) {
		queue.put(new Byte(sequence), new Object[]{
				new Byte(sequence), new Integer(cmd), handler});
		sequence = (byte) (sequence == 127 ? 2 : sequence + 1);
		notify();
	}

	public final void sendRequest(PacketHandler handler, int cmd) {
		// Hashtable.put returns the earlier value, so a second request for a command that is still
		// pending is not queued, though its handler replaces the earlier one in the map.
		if (pendingCallbacks.put(new Integer(cmd), handler) != null) {
			return;
		}
		enqueue(handler, cmd);
		owner.setPending(cmd, true);
	}

	public final void onTick(int cmd, long gameTime) {
		// States 1 and 3 advance to 2 and 4 with a fresh timestamp. A thread left in state 2
		// (still sending) for 25 seconds is replaced by a new thread, and this one is stopped.
		if (state != 1 && state != 3) {
			if (state == 2
					&& gameTime - lastActivity >= 25000L) {
				Game.network = new NetworkThread();
				requestStop();
			}
		} else {
			lastActivity = gameTime;
			state++;
		}

		// Command 0 is always sent. Command 6 is sent only when idle in state 4 for over 6
		// seconds: lastActivity 10000 and gameTime 16001 differ by 6001, so it is sent.
		if (cmd == 0
				|| (state == 4 && cmd == 6 && gameTime
						- lastActivity > 6000L)) {
			sendRequest(owner, cmd);
		}
	}
}
