package de.quarovo.bazaar.core.refund;

/**
 * What becomes of a corrupted enquiry, one with nothing left and nothing to claim.
 */
public enum RefundType {
	/**
	 * The enquiry is put back on the market with its whole amount left.
	 */
	EDUCT,
	/**
	 * The enquiry is deleted.
	 */
	DELETE;
}
