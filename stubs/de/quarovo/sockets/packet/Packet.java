// Stand-in for the maker's de.quarovo.sockets library: a packet sent over the socket connection.
package de.quarovo.sockets.packet;

import java.io.Serializable;

public class Packet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final short id;
	private Serializable payload;
	private boolean clientTarget;
	private boolean awaitResponse;
	private long sequence;

	public Packet(short id, Serializable payload) {
		this.id = id;
		this.payload = payload;
	}

	public short getId() {
		return id;
	}

	public Serializable getPayload() {
		return payload;
	}

	public void setPayload(Serializable payload) {
		this.payload = payload;
	}

	public Packet isClientTarget(boolean clientTarget) {
		this.clientTarget = clientTarget;
		return this;
	}

	public void setAwaitResponse(boolean awaitResponse) {
		this.awaitResponse = awaitResponse;
	}

	public boolean isAwaitResponse() {
		return awaitResponse;
	}

	// The number matching a response to its request (set by the socket client, copied by the server).
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	@Override
	public String toString() {
		return "Packet[id=" + id + ", seq=" + sequence + ", awaitResponse=" + awaitResponse + ", clientTarget="
				+ clientTarget + ", payload=" + payload + "]";
	}
}
