/*
 * Async bazaar event that adds a purchased amount to the player, unit price and category triple
 * held by the base.
 */
package de.quarovo.bazaar.events;

import java.util.UUID;

public class BuyInstantlyEvent extends BazaarEvent {

	private final int amount;

	public BuyInstantlyEvent(UUID player, double price, int cat, int sub, int subsub, int amount) {
		super(player, price, cat, sub, subsub);
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}
}
