/*
 * Declares how the GUI views get their placeholder values. Each method takes an item's cat, sub
 * and subsub, or a player's UUID, and returns maps from placeholder name to text or, for enquiry
 * lists, to number maps. The Optional counts let a caller ask for a number of top orders or
 * offers, or leave them out.
 */
package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.datastructures.tuples.Duplet;
import de.quarovo.datastructures.tuples.Triplet;

import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

/**
 * The placeholder maps the GUI fills its items with.
 */
public interface IPlaceholderDAO {

	HashMap<String, String> getSubSubPlaceholders(UUID player, int cat, int sub, int subsub, int invContent,
			Optional<Integer> topOrders, Optional<Integer> topOffers);

	HashMap<String, String> getPlaceholders(int cat, int sub, int subsub, Optional<Integer> topSellOffers,
			Optional<Integer> topBuyOrders);

	/**
	 * Both maps have the shape of the enquiry maps elsewhere: string keys to name-number maps.
	 */
	Duplet<HashMap<String, HashMap<String, Number>>, HashMap<String, HashMap<String, Number>>> getManageEnquiriesPlaceholder(
			UUID id);

	HashMap<String, String> getManageEnquiriesPlaceholderMain(UUID id);

	HashMap<String, String> getBuyInstantlyPlaceholder(int cat, int sub, int subsub);

	HashMap<String, String> getCancelEnquiriesPlaceholder(UUID player, long id, EnquiryType type);

	Triplet<HashMap<String, String>, HashMap<String, String>, HashMap<String, String>> getCreateBuyOrderPlaceholder(
			int amount, int cat, int sub, int subsub);
}
