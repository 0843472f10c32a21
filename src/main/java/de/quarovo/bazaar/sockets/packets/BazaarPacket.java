package de.quarovo.bazaar.sockets.packets;

import de.quarovo.sockets.packet.Packet;

import java.io.Serializable;

/**
 * A packet of the bazaar; it travels inside a sockets packet with the same id.
 */
public class BazaarPacket implements Serializable {

	private static final long serialVersionUID = 4127716434502950521L;

	private final short id;

	public BazaarPacket(short id) {
		this.id = id;
	}

	public Packet getPacket() {
		return new Packet(id, this);
	}
}
