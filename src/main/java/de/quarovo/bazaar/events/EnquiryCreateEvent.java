/*
 * Async bazaar event about a newly made enquiry: its id, amount, type and the operations attached
 * to it, on top of the owner, unit price and category triple.
 */
package de.quarovo.bazaar.events;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.hook.Operation;

import java.util.HashSet;
import java.util.UUID;

public class EnquiryCreateEvent extends BazaarEvent {

	private final long id;
	private final int amount;
	private final EnquiryType type;
	/**
	 * Copied in the constructor and handed out by getOps as is, so listeners all share one set,
	 * apart from the caller's.
	 */
	private final HashSet<Operation> ops;

	public EnquiryCreateEvent(UUID owner, long id, double price, int cat, int sub, int subsub, int amount,
			EnquiryType type, HashSet<Operation> ops) {
		super(owner, price, cat, sub, subsub);
		this.id = id;
		this.amount = amount;
		this.type = type;
		// an enquiry created without operations has an empty set
		this.ops = ops == null ? new HashSet<>() : new HashSet<>(ops);
	}

	public long getId() {
		return id;
	}

	public int getAmount() {
		return amount;
	}

	public EnquiryType getType() {
		return type;
	}

	public HashSet<Operation> getOps() {
		return ops;
	}
}
