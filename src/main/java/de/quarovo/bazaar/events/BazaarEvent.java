package de.quarovo.bazaar.events;

import java.util.UUID;

import org.bukkit.event.Event;

/**
 * What every bazaar event tells: the player, the unit price and the item's category triple. The
 * events are called from async tasks.
 */
public abstract class BazaarEvent extends Event {

	private final UUID player;
	private final double price;
	private final int cat;
	private final int sub;
	private final int subsub;

	protected BazaarEvent(UUID player, double price, int cat, int sub, int subsub) {
		// true marks the event async; Bukkit refuses to call an async event from the main thread,
		// so these must be fired off it.
		super(true);
		this.player = player;
		this.price = price;
		this.cat = cat;
		this.sub = sub;
		this.subsub = subsub;
	}

	public UUID getPlayer() {
		return player;
	}

	public double getPrice() {
		return price;
	}

	public int getCat() {
		return cat;
	}

	public int getSub() {
		return sub;
	}

	public int getSubsub() {
		return subsub;
	}
}
