// Stand-in for the maker's de.quarovo.sockets library: a TCP server answering packets (object streams).
package de.quarovo.sockets;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import de.quarovo.sockets.packet.Packet;

/**
 * Each connection gets its own thread, which reads packets in order and hands each to the
 * handler; when a packet awaits a response, the handler's result (or, when it returns null or
 * throws, a packet with the request's id and a null payload) goes back carrying the request's
 * sequence number.
 */
public class SocketServer {

	private final int port;
	private final Function<Packet, Packet> handler;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private volatile ServerSocket serverSocket;

	public SocketServer(int port, Function<Packet, Packet> handler) {
		this.port = port;
		this.handler = handler;
	}

	// Binds the port (an UncheckedIOException when that fails) and accepts on a daemon thread.
	public synchronized void start() {
		if (serverSocket != null)
			return;
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not bind port " + port, e);
		}
		final ServerSocket server = serverSocket;
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					connections.add(socket);
					Thread t = new Thread(() -> serve(socket), "SocketServer-" + port + "-" + socket.getRemoteSocketAddress());
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					if (!server.isClosed())
						System.err.println("SocketServer " + port + ": accept failed: " + e);
				}
			}
		}, "SocketServer-" + port + "-accept");
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket socket) {
		try (socket;
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object o = in.readObject();
				if (!(o instanceof Packet))
					continue;
				Packet request = (Packet) o;
				Packet response = null;
				try {
					response = handler.apply(request);
				} catch (RuntimeException e) {
					System.err.println("SocketServer " + port + ": handler failed on " + request);
					e.printStackTrace();
				}
				if (!request.isAwaitResponse())
					continue;
				if (response == null)
					response = new Packet(request.getId(), null);
				response.setSequence(request.getSequence());
				out.writeObject(response);
				out.flush();
				out.reset();
			}
		} catch (EOFException | SocketException e) {
			// connection closed
		} catch (IOException | ClassNotFoundException e) {
			System.err.println("SocketServer " + port + ": connection failed: " + e);
		} finally {
			connections.remove(socket);
		}
	}

	// Stops accepting and closes every connection.
	public synchronized void close() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		serverSocket = null;
		for (Socket s : connections) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		connections.clear();
	}
}
