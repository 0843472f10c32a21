// Stand-in for the maker's de.quarovo.sockets library: a TCP client sending packets (object streams).
package de.quarovo.sockets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import de.quarovo.sockets.packet.Packet;

/**
 * One connection, opened by the first send (and again after it broke). Each sent packet gets a
 * sequence number; a packet awaiting a response completes its future with the answer carrying
 * that number, any other with null once written. A broken connection fails the open futures.
 */
public class SocketClient {

	private final String host;
	private final int port;
	private final AtomicLong sequence = new AtomicLong();
	private final Map<Long, CompletableFuture<Packet>> pending = new ConcurrentHashMap<>();
	private Socket socket;
	private ObjectOutputStream out;

	public SocketClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public synchronized CompletableFuture<Packet> send(Packet packet) {
		CompletableFuture<Packet> future = new CompletableFuture<>();
		try {
			if (socket == null || socket.isClosed())
				connect();
			long seq = sequence.incrementAndGet();
			packet.setSequence(seq);
			if (packet.isAwaitResponse())
				pending.put(seq, future);
			out.writeObject(packet);
			out.flush();
			out.reset();
			if (!packet.isAwaitResponse())
				future.complete(null);
		} catch (IOException e) {
			pending.values().remove(future);
			future.completeExceptionally(e);
			disconnect(e);
		}
		return future;
	}

	private void connect() throws IOException {
		Socket s = new Socket(host, port);
		ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
		o.flush();
		socket = s;
		out = o;
		Thread reader = new Thread(() -> read(s), "SocketClient-" + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	private void read(Socket s) {
		try {
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Object o = in.readObject();
				if (!(o instanceof Packet))
					continue;
				Packet response = (Packet) o;
				CompletableFuture<Packet> future = pending.remove(response.getSequence());
				if (future != null)
					future.complete(response);
			}
		} catch (IOException | ClassNotFoundException e) {
			synchronized (this) {
				if (socket == s)
					disconnect(e);
			}
		}
	}

	private synchronized void disconnect(Exception cause) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		socket = null;
		out = null;
		IOException failure = new IOException("connection to " + host + ":" + port + " closed", cause);
		pending.values().forEach(f -> f.completeExceptionally(failure));
		pending.clear();
	}

	public synchronized void close() {
		disconnect(null);
	}
}
