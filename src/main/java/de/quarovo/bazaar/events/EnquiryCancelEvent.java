/*
 * Async bazaar event about one enquiry, named by its id and type, carrying how many units it still
 * had left; the owner fills the base's player field.
 */
package de.quarovo.bazaar.events;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;

import java.util.UUID;

public class EnquiryCancelEvent extends BazaarEvent {

	private final long id;
	private final int left;
	private final EnquiryType type;

	public EnquiryCancelEvent(UUID owner, long id, double price, int cat, int sub, int subsub, int left,
			EnquiryType type) {
		super(owner, price, cat, sub, subsub);
		this.id = id;
		this.left = left;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public int getLeft() {
		return left;
	}

	public EnquiryType getType() {
		return type;
	}
}
