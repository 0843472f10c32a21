package de.quarovo.bazaar.core.refund;

/**
 * The outcome of a refund: what was done with the enquiry.
 */
public class RefundResult {

	private final RefundType type;

	public RefundResult(RefundType type) {
		this.type = type;
	}

	/**
	 * The type compute chose: EDUCT when refilled, otherwise DELETE.
	 */
	public RefundType getType() {
		return type;
	}
}
