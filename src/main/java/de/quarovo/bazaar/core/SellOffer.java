package de.quarovo.bazaar.core;

import de.quarovo.bazaar.hook.Operation;

import java.util.HashSet;
import java.util.UUID;

/**
 * An offer to sell items at a unit price. What is claimable are the coins of the sold items.
 */
public class SellOffer extends Enquiry {

	public SellOffer(int amount, double price, UUID owner, int category, int subCategory, int subSubCategory,
			HashSet<Operation> ops) {
		super(amount, price, owner, category, subCategory, subSubCategory, ops);
	}

	/**
	 * Takes left, id and claimable as given, instead of leaving them to the shorter constructor of
	 * Enquiry.
	 */
	public SellOffer(int amount, double price, UUID owner, int category, int subCategory, int subSubCategory,
			int left, long id, int claimable, HashSet<Operation> ops) {
		super(amount, price, owner, category, subCategory, subSubCategory, left, id, claimable, ops);
	}

	@Override
	public EnquiryType getType() {
		return EnquiryType.SELL_OFFER;
	}
}
