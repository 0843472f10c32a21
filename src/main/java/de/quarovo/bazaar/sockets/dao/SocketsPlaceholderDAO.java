/*
 * Builds placeholder maps for the bazaar menus by sending each request to the SocketsCoreDAO as a
 * BazaarComputablePacket tagged with a Computable kind, then returning the reply. Each method
 * chains setters onto a new packet to carry its arguments, and categories travel as three levels:
 * cat, sub and subsub. The class keeps no state apart from the core DAO it is given. Only
 * getSubSubPlaceholders changes the reply, by adding one entry.
 */
package de.quarovo.bazaar.sockets.dao;

import de.quarovo.bazaar.core.Enquiry;
import de.quarovo.bazaar.core.dao.IPlaceholderDAO;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket.Computable;
import de.quarovo.datastructures.tuples.Duplet;
import de.quarovo.datastructures.tuples.Triplet;

import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

public class SocketsPlaceholderDAO implements IPlaceholderDAO {

	/**
	 * Every method delegates to this DAO, so it must be non-null before any call is made.
	 */
	private final SocketsCoreDAO coreDAO;
	
	public SocketsPlaceholderDAO(SocketsCoreDAO coreDAO) {
		this.coreDAO = coreDAO;
	}

	@Override
	public HashMap<String, String> getSubSubPlaceholders(UUID player, int cat, int sub, int subsub, int invContent, Optional<Integer> topOrders, Optional<Integer> topOffers) {
		// The arguments look swapped because getPlaceholders takes sell offers before buy orders,
		// so topOffers fills the sell-offer slot and topOrders fills the buy-order slot.
		HashMap<String, String> placeholder = getPlaceholders(cat, sub, subsub, topOffers, topOrders);
	    // This adds the inventory count to the map that came from the core, so that reply must be
	    // a non-null map that can be changed, or put throws.
	    placeholder.put("%inventory_content%", String.valueOf(invContent));
	    return placeholder;
	}
	
	@Override
	public HashMap<String, String> getPlaceholders(int cat, int sub, int subsub, Optional<Integer> topSellOffers, Optional<Integer> topBuyOrders) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_PLACEHOLDERS)
				.setCat(cat, sub, subsub)
				.setTopSellOffers(topSellOffers)
				.setTopBuyOrders(topBuyOrders));
	}

	@Override
	public Duplet<HashMap<String, HashMap<String, Number>>, HashMap<String, HashMap<String, Number>>> getManageEnquiriesPlaceholder(UUID id) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_MANAGE_ENQUIRIES_PLACEHOLDER)
				.setUUID(id));
	}

	@Override
	public HashMap<String, String> getManageEnquiriesPlaceholderMain(UUID id) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_MANAGE_ENQUIRIES_PLACEHOLDER_MAIN)
				.setUUID(id));
	}

	@Override
	public HashMap<String, String> getBuyInstantlyPlaceholder(int cat, int sub, int subsub) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_BUY_INSTANTLY_PLACEHOLDER)
				.setCat(cat, sub, subsub));
	}

	@Override
	public Triplet<HashMap<String, String>, HashMap<String, String>, HashMap<String, String>> getCreateBuyOrderPlaceholder(
			int amount, int cat, int sub, int subsub) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_CREATE_BUY_ORDER_PLACEHOLDER)
				.setAmount(amount)
				.setCat(cat, sub, subsub));
	}
	
	/**
	 * The sub and subsub levels are sent as 0 here, and the reply maps an integer key to a
	 * placeholder map.
	 */
	public HashMap<Integer, HashMap<String, String>> getAllSubPlaceholders(int cat) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_ALL_SUB_PLACEHOLDERS)
				.setCat(cat, 0, 0));
	}

	public HashMap<Integer, HashMap<String, String>> getAllSubSubPlaceholders(int cat, int sub) {
		// Only subsub is zeroed, since this request is scoped to a single cat and sub pair.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_ALL_SUBSUB_PLACEHOLDERS)
				.setCat(cat, sub, 0));
	}

	@Override
	public HashMap<String, String> getCancelEnquiriesPlaceholder(UUID player, long id, Enquiry.EnquiryType type) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_CANCEL_ENQUIRIES_PLACEHOLDER)
				.setUUID(player)
				.setId(id)
				.setEnquiryType(type));
	}

}
