/*
 * Sends bazaar trade actions to the SocketsCoreDAO as BazaarComputablePackets and hands back the
 * reply. These actions are creating buy orders and sell offers, buying and selling instantly, and
 * cancelling or collecting enquiries. Methods that return a boolean or double replace a null reply
 * with false or 0. Array and tuple results are returned as received, null included. The overloads
 * that take a set of Operation objects use separate WITH_OPS computables rather than adding the
 * set to the plain packet.
 */
package de.quarovo.bazaar.sockets.dao;

import de.quarovo.bazaar.core.Enquiry;
import de.quarovo.bazaar.core.dao.ITransactionDAO;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket.Computable;
import de.quarovo.datastructures.tuples.Duplet;

import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

public class SocketsTransactionDAO implements ITransactionDAO{

	private final SocketsCoreDAO coreDAO;
	
	public SocketsTransactionDAO(SocketsCoreDAO coreDAO) {
		this.coreDAO = coreDAO;
	}
	@Override
	public boolean createBuyOrder(UUID owner, int amount, double price, int cat, int sub, int subsub) {
		// A null reply is read as false, so the caller cannot tell an unanswered request from a
		// refused one.
		return (Boolean) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.CREATE_BUY_ORDER)
				.setUUID(owner)
				.setAmount(amount)
				.setPrice(price)
				.setCat(cat, sub, subsub))).orElse(false);
	}
	
	@Override
	public boolean createBuyOrder(UUID owner, int amount, double price, int cat, int sub, int subsub, HashSet<Operation> ops) {
		// The ops set is attached with setOps; the plain overload above never calls setOps.
		return (Boolean) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.CREATE_BUY_ORDER_WITH_OPS)
				.setUUID(owner)
				.setAmount(amount)
				.setPrice(price)
				.setCat(cat, sub, subsub)
				.setOps(ops))).orElse(false);
	}
	
	@Override
	public boolean createSellOffer(UUID owner, int amount, double price, int cat, int sub, int subsub) {
		return (Boolean) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.CREATE_SELL_OFFER)
				.setUUID(owner)
				.setAmount(amount)
				.setPrice(price)
				.setCat(cat, sub, subsub))).orElse(false);
	}
	
	@Override
	public boolean createSellOffer(UUID owner, int amount, double price, int cat, int sub, int subsub, HashSet<Operation> ops) {
		// Like the buy-order version, the operations travel with their own WITH_OPS computable.
		return (Boolean) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.CREATE_SELL_OFFER_WITH_OPS)
				.setUUID(owner)
				.setAmount(amount)
				.setPrice(price)
				.setCat(cat, sub, subsub)
				.setOps(ops))).orElse(false);
	}
	
	@Override
	public boolean canCreateEnquiry(UUID id) {
		// Only the player id is sent, and a null reply denies creation.
		return (Boolean) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.CAN_CREATE_ENQUIRY)
				.setUUID(id))).orElse(false);
	}
	
	@Override
	public Integer[] sellInstantly(UUID player, int amount, double price, int cat, int sub, int subsub) {
		// There is no default here, so the Integer[] from the core, null included, goes straight
		// to the caller.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.SELL_INSTANTLY)
				.setUUID(player)
				.setAmount(amount)
				.setPrice(price)
				.setCat(cat, sub, subsub));
	}
	
	@Override
	public Integer[] buyInstantly(UUID player, int amount, double price, int cat, int sub, int subsub) {
		// This uses the same fields and null handling as sellInstantly; only the computable
		// differs.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.BUY_INSTANTLY)
				.setUUID(player)
				.setAmount(amount)
				.setPrice(price)
				.setCat(cat, sub, subsub));
	}
	
	@Override
	public Duplet<Integer[], HashSet<String>> cancelEnquiry(UUID player, long id, Enquiry.EnquiryType type, double price, int cat, int sub, int subsub) {
		// Besides the enquiry's id and type, the price and all three category levels are sent. The
		// pair of Integer[] and string set is returned as is.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.CANCEL_ENQUIRY)
				.setEnquiryType(type)
				.setUUID(player)
				.setId(id)
				.setPrice(price)
				.setCat(cat, sub, subsub));
	}

	@Override
	public Duplet<Integer[], HashSet<String>> collectEnquiry(UUID player, long id, Enquiry.EnquiryType type, int free) {
		// The free count is carried in the packet's amount slot, and the reply is returned with no
		// null fallback.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.COLLECT_ENQUIRY)
				.setUUID(player)
				.setId(id)
				.setEnquiryType(type)
				.setAmount(free));
	}

	@Override
	public double collectRemnants(UUID player, long id) {
		// A null reply gives 0 coins, like the other calls' defaults.
		return (Double) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.COLLECT_REMNANTS)
				.setId(id)
				.setUUID(player))).orElse(0D);
	}

}
