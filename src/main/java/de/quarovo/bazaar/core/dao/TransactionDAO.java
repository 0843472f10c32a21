/*
 * Carries out bazaar trades: it places buy orders and sell offers under a per-owner limit, fills
 * instant buys and sells against a category's order tree, cancels enquiries, and pays out
 * collectable goods and leftover remnants. Each public entry point first records its own method
 * name and arguments with IThread.setContext. Creation, cancelling and collecting run inside the
 * enquiry read-write lock from pl.getEnquiryUtils(), while the instant trades here take no lock of
 * their own. Results come back as Integer arrays whose first element is a status code, where 0
 * means success and the second element is the quantity. Bukkit events are fired on an async task
 * after each change.
 */
package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.BuyOrder;
import de.quarovo.bazaar.core.Category;
import de.quarovo.bazaar.core.Enquiry;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.core.SelfBalancingBST;
import de.quarovo.bazaar.core.SelfBalancingBSTNode;
import de.quarovo.bazaar.core.SellOffer;
import de.quarovo.bazaar.core.record.Record;
import de.quarovo.bazaar.core.record.RecordArchive;
import de.quarovo.bazaar.events.BuyInstantlyEvent;
import de.quarovo.bazaar.events.EnquiryCancelEvent;
import de.quarovo.bazaar.events.EnquiryCreateEvent;
import de.quarovo.bazaar.events.SellInstantlyEvent;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.datastructures.tuples.Duplet;
import de.quarovo.datastructures.tuples.Tuple;
import de.quarovo.ithread.IThread;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

public class TransactionDAO implements ITransactionDAO {

	private final ICoreDAO coreDAO;
	private final Bazaar pl;
	/**
	 * Read once in the constructor from "enquiry.max", so a config change only takes effect when a
	 * new instance is built.
	 */
	private final int maxEnq;
	
	TransactionDAO(CoreDAO coreDAO, Bazaar pl) {
		this.coreDAO = coreDAO;
		this.pl = pl;
		this.maxEnq = pl.getYamlConfig().getInt("enquiry.max");
	}
	
	@Override
	public boolean createBuyOrder(UUID owner, int amount, double price, int cat, int sub, int subsub) {
		return createBuyOrder(owner, amount, price, cat, sub, subsub, null);
	}
	
	@Override
	public boolean createBuyOrder(UUID owner, int amount, double price, int cat, int sub, int subsub, HashSet<Operation> ops) {
		// Stack trace element 1 is the method calling getStackTrace, so the context gets this
		// method's name together with its arguments.
		IThread.setContext(
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(new Serializable[] {owner, amount, price, cat, sub, subsub, ops})
				);

		// The limit check, the false result on rejection and the insertion are passed to the lock
		// as separate suppliers, so the count is checked and the order inserted within the same
		// locking call.
		return pl.getEnquiryUtils().getReadWriteLock().conditionalReadWriteLock(() -> {
			return canCreateEnquiry(owner);
		}, () -> {
			return false;
		}, () -> {
			BuyOrder bo = new BuyOrder(amount, price, owner, cat, sub, subsub, ops);
			pl.getEnquiryUtils().insert(bo);
			// The event is built inside the task from the inserted order's id, so the id only
			// exists once insert has run.
			Bukkit.getScheduler().runTaskAsynchronously(pl, () -> Bukkit.getServer().getPluginManager()
					.callEvent(new EnquiryCreateEvent(owner, bo.getId(), price, cat, sub, subsub, amount,
							Enquiry.EnquiryType.BUY_ORDER, ops)));
			return true;
		});
	}
	
	@Override
	public boolean canCreateEnquiry(UUID id) {
		// Strict less-than: with a limit of 5, an owner holding 4 enquiries may create a fifth,
		// but one holding 5 is refused.
		if(pl.getEnquiryUtils().countEnquiries(id) < maxEnq)
			return true;
		return false;
	}
	
	@Override
	public boolean createSellOffer(UUID owner, int amount, double price, int cat, int sub, int subsub) {
		// Passes null operations.
		return createSellOffer(owner, amount, price, cat, sub, subsub, null);
	}
	
	@Override
	public boolean createSellOffer(UUID owner, int amount, double price, int cat, int sub, int subsub, HashSet<Operation> ops) {
		IThread.setContext(
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(new Serializable[] {owner, amount, price, cat, sub, subsub, ops})
				);
		// Same three-supplier pattern as buy orders, but through conditionalWriteLock.
		return pl.getEnquiryUtils().getReadWriteLock().conditionalWriteLock(() -> {
			return canCreateEnquiry(owner);
		}, () -> {
			return false;
		}, () -> {
			SellOffer so = new SellOffer(amount, price, owner, cat, sub, subsub, ops);
			pl.getEnquiryUtils().insert(so);
			Bukkit.getScheduler().runTaskAsynchronously(pl, () -> Bukkit.getServer().getPluginManager()
					.callEvent(new EnquiryCreateEvent(owner, so.getId(), price, cat, sub, subsub, amount,
							Enquiry.EnquiryType.SELL_OFFER, ops)));
			return true;
		});
	}
	
	@Override
	public Integer[] sellInstantly(UUID id, int amount, double price, int cat, int sub, int subsub) {
		IThread.setContext(
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(new Comparable<?>[] {id, amount, price, cat, sub, subsub})
				);
		// The checks run in a fixed order. With no buy orders in the subcategory the result is
		// {3}, even when the amount is invalid, so {2} only appears when orders exist.
		if(!coreDAO.existEnquiries(EnquiryType.BUY_ORDER, cat, sub, subsub))
			return new Integer[] {3};
		
		if(amount <= 0)
			return new Integer[] {2};
		
		SelfBalancingBST tree = Category.getCategory(cat).getEnquiries(EnquiryType.BUY_ORDER, sub, subsub);
		// sold is the number of units the tree matched at this price. Asking for 10 when only 6
		// can be filled gives {0, 6}.
		int sold = tree.handleInstantTransaction(amount, price);
		if(sold == 0)
			return new Integer[] {1};
		
		// The record stores the units actually sold and the price asked, not the requested amount.
		RecordArchive.getInstance().addRecord(Record.RecordDataType.SELL_INSTANTLY, sold, price, new int[] {cat, sub, subsub});
		// The event carries the id, so the player need not be online here (a sockets master has no
		// players of its own).
		Bukkit.getScheduler().runTaskAsynchronously(pl, () -> Bukkit.getServer().getPluginManager().callEvent(new SellInstantlyEvent(id, price, cat, sub, subsub, sold)));
		return new Integer[] {0, sold};
	}
	
	@Override
	public Integer[] buyInstantly(UUID id, int amount, double price, int cat, int sub, int subsub) {
		IThread.setContext(
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(new Comparable<?>[] {id, amount, price, cat, sub, subsub})
				);
		// Buying has no separate amount check, so its status codes are {2} for no offers, {1} for
		// nothing filled and {0, bought} on success.
		if(!coreDAO.existEnquiries(EnquiryType.SELL_OFFER, cat, sub, subsub))
			return new Integer[] {2};
		
		SelfBalancingBST tree = Category.getCategory(cat).getEnquiries(EnquiryType.SELL_OFFER, sub, subsub);
		int bought = tree.handleInstantTransaction(amount, price);
		if(bought == 0)
			return new Integer[] {1};
		
		RecordArchive.getInstance().addRecord(Record.RecordDataType.BUY_INSTANTLY, bought, price, new int[] {cat, sub, subsub});
		Bukkit.getScheduler().runTaskAsynchronously(pl, () -> Bukkit.getServer().getPluginManager().callEvent(new BuyInstantlyEvent(id, price, cat, sub, subsub, bought)));
		return new Integer[] {0, bought};
	}
	
	@Override
	public Duplet<Integer[], HashSet<String>> cancelEnquiry(UUID player, long id, EnquiryType type, double price, int cat, int sub, int subsub) {
		IThread.setContext(
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(new Comparable<?>[] {player, id, type, price, cat, sub, subsub})
				);
		// The tree is looked up before the write lock is taken. Only the checks and the changes
		// below run inside it.
		SelfBalancingBST tree = Category.getCategory(cat).getEnquiries(type, sub, subsub);
		return pl.getEnquiryUtils().getReadWriteLock().writeLock(() -> {
			// Goods waiting to be collected block cancelling ({3}), and an enquiry with nothing
			// left ({2}) cannot be cancelled either.
			if(coreDAO.getClaimable(player, id, type) > 0)
				return Tuple.of(new Integer[] {3}, null);
			if(coreDAO.getLeft(player, id, type) == 0)
				return Tuple.of(new Integer[] {2}, null);
			// getOrClosest may return a neighbouring price node. checkNode rejects it unless its
			// key equals the price exactly and it holds this id.
			SelfBalancingBSTNode node = tree.getOrClosest(price, tree.getRoot());
			if(!checkNode(node, id, price))
				return Tuple.of(new Integer[] {1}, null);
			Enquiry e = node.get(id);
			pl.getEnquiryUtils().cancelEnquiry(e);
			// The remaining amount is saved before it is zeroed, because it is the quantity
			// returned to the caller. The async event reads getLeft() after the zeroing.
			int i = e.getLeft();
			e.setLeft(0);
			Bukkit.getScheduler().runTaskAsynchronously(pl, () -> Bukkit.getServer().getPluginManager().callEvent(new EnquiryCancelEvent(e.getOwner(), e.getId(), e.getPrice(), e.getCategory(), e.getSubCategory(), e.getSubSubCategory(), e.getLeft(), e.getType())));
			// The enquiry's operations are returned as their string forms in a new HashSet.
			return Tuple.of(new Integer[] {0, i}, e.getOperations().stream().map(Operation::toString).collect(Collectors.toCollection(HashSet::new)));
		});
	}
	
	private boolean checkNode(SelfBalancingBSTNode node, long id, double price) {
		if(node == null)
			return false;
		// Exact double comparison, so the caller must pass the very price stored on the enquiry.
		if(node.getKey() == price) {
			if(node.contains(id))
				return true;
		}
		return false;
	}

	@Override
	public Duplet<Integer[], HashSet<String>> collectEnquiry(UUID who, long id, EnquiryType type, int free) {
		IThread.setContext(
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(new Comparable<?>[] {who, id, type, free})
				);
		return pl.getEnquiryUtils().getReadWriteLock().writeLock(() -> {
			// Nothing claimable gives {2} without touching the enquiry.
			if(!checkClaimable(who, id, type))
				return Tuple.of(new Integer[] {2}, null);
			return collect0(who, id, free, type);
		});
	}

	private boolean checkClaimable(UUID player, long id, EnquiryType type) {
		if(pl.getEnquiryUtils().getClaimable(player, id, type) != 0)
			return true;
		return false;
	}

	private Duplet<Integer[], HashSet<String>> collect0(UUID player, long id, int max, EnquiryType type) {
		switch(type) {
		case BUY_ORDER:
			Duplet<Integer, HashSet<String>> dp = collectBuyOrder(player, id, max);
			// A first value of -1 from collectBuyOrder is reported as status 1.
			if(dp.getFirst() == -1)
				return Tuple.of(new Integer[] {1}, null);
			return Tuple.of(new Integer[] {0, dp.getFirst()}, dp.getSecond());
		case SELL_OFFER:
			Duplet<Integer, HashSet<String>> dp2 = collectSellOffer(player, id);
			// Sell offers ignore the free limit and always pay out everything claimable.
			return Tuple.of(new Integer[] {0, dp2.getFirst()}, dp2.getSecond());
		default:
			throw new IllegalArgumentException();
		}
	}

	private Duplet<Integer, HashSet<String>> collectBuyOrder(UUID player, long id, int max) {
		// The free limit caps the payout. With 64 claimable and free 20, the caller gets 20 and 44
		// stay claimable. With free 100 it gets all 64.
		int claimable = pl.getEnquiryUtils().getClaimable(player, id, EnquiryType.BUY_ORDER);
		int claiming = max;
		// Operations are read before any deletion below, so they are still available to return.
		HashSet<String> ops = pl.getEnquiryUtils().getOperations(player, id, EnquiryType.BUY_ORDER);
			if(claiming > claimable)
				claiming = claimable;

			pl.getEnquiryUtils().setClaimable(player, id, EnquiryType.BUY_ORDER, claimable - claiming);
			// The enquiry is only removed once it has nothing left to trade and nothing left to
			// claim.
			if(pl.getEnquiryUtils().getLeft(player, id, EnquiryType.BUY_ORDER) == 0 && pl.getEnquiryUtils().getClaimable(player, id, EnquiryType.BUY_ORDER) == 0)
				pl.getEnquiryUtils().deleteEnquiry(player, id, EnquiryType.BUY_ORDER);

		return Tuple.of(claiming, ops);
	}

	private Duplet<Integer, HashSet<String>> collectSellOffer(UUID player, long id) {
		int claimable = pl.getEnquiryUtils().getClaimable(player, id, EnquiryType.SELL_OFFER);
		HashSet<String> ops = pl.getEnquiryUtils().getOperations(player, id, EnquiryType.SELL_OFFER);

			// Claimable is always reset to 0 here, so a sell offer is deleted as soon as its
			// remaining amount is also 0.
			pl.getEnquiryUtils().setClaimable(player, id, EnquiryType.SELL_OFFER, 0);
			if(pl.getEnquiryUtils().getLeft(player, id, EnquiryType.SELL_OFFER) == 0)
				pl.getEnquiryUtils().deleteEnquiry(player, id, EnquiryType.SELL_OFFER);

		return Tuple.of(claimable, ops);
	}

	@Override
	public double collectRemnants(UUID player, long id) {
		IThread.setContext(
				Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(new Comparable<?>[] {player, id})
				);
		return pl.getEnquiryUtils().getReadWriteLock().writeLock(() -> {
			// The read and the reset to 0.0 happen inside one writeLock call, so the amount read
			// is the one that gets cleared.
			double d = pl.getEnquiryUtils().getRemnants(player, id);
			pl.getEnquiryUtils().setRemnants(player, id, 0.0);
			return d;
				});
	}
}
