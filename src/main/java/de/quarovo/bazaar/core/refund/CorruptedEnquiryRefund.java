package de.quarovo.bazaar.core.refund;

import de.quarovo.bazaar.core.Enquiry;

/**
 * Decides what becomes of a corrupted enquiry. The caller writes the enquiry back afterwards; an
 * enquiry with nothing left and nothing to claim is removed from its file when it is written.
 */
public class CorruptedEnquiryRefund {

	private final RefundType type;

	public CorruptedEnquiryRefund(RefundType type) {
		this.type = type;
	}

	public RefundResult compute(Enquiry e) {
		// EDUCT refills left to the whole amount so the enquiry trades again as if untouched;
		// every other type deletes it.
		if (type == RefundType.EDUCT) {
			e.setLeft(e.getAmount());
			System.err.println("Refund: " + e.getType() + " (" + e.getId() + ") by " + e.getOwner() + " is back with "
					+ e.getAmount() + " left");
			return new RefundResult(RefundType.EDUCT);
		}
		System.err.println("Refund: " + e.getType() + " (" + e.getId() + ") by " + e.getOwner() + " is deleted");
		return new RefundResult(RefundType.DELETE);
	}
}
