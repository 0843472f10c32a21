/*
 * Answers market queries about enquiries by reading self-balancing search trees keyed by price,
 * one per enquiry type and category/sub-category/sub-sub-category triple, fetched through
 * DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub). Per-player queries are handed
 * straight to EnquiryUtils. Wider lookups fan out over the numbered ranges starting at 1 and merge
 * the results, with a price of 0 meaning nothing was found. The kth-largest and kth-smallest
 * lookups walk a tree under EnquiryUtils' read lock. The constructor builds the transaction,
 * placeholder, item and statistics DAOs, passing itself in, and the accessors return those same
 * instances.
 */
package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.DefaultCategory;
import de.quarovo.bazaar.core.Enquiry;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.core.EnquiryUtils;
import de.quarovo.bazaar.core.SelfBalancingBST;
import de.quarovo.bazaar.core.SelfBalancingBSTNode;
import de.quarovo.datastructures.tuples.Triplet;
import de.quarovo.datastructures.tuples.Tuple;

import java.util.HashMap;
import java.util.UUID;
import java.util.stream.IntStream;

public class CoreDAO implements IMCCoreDAO {

	protected final Bazaar pl;

	protected final TransactionDAO transactionDAO;
	protected final ItemDAO itemDAO;
	protected final IPlaceholderDAO placeholderDAO;
	protected final EnquiryUtils enquiryUtils;
	protected final StatisticsDAO statisticsDAO;
	
	public CoreDAO(Bazaar pl) {
		// Sub-DAOs receive this object before the constructor has finished. A field assigned after
		// one of them is created is still null if that sub-DAO's constructor reads it, so mind the
		// order when rearranging these lines.
		this.enquiryUtils = pl.getEnquiryUtils();
		this.pl = pl;
		this.transactionDAO = new TransactionDAO(this, pl);
		this.placeholderDAO = new PlaceholderDAO(this, pl);
		this.itemDAO = new ItemDAO(this, pl);
		this.statisticsDAO = new StatisticsDAO(this);
	}
	
	@Override
	public final int countEnquiries(UUID id) {
		return enquiryUtils.countEnquiries(id);
	}

	@Override
	public final double getClaimableCoins(UUID id) {
		return enquiryUtils.getClaimableCoins(id);
	}

	@Override
	public final int getClaimableItems(UUID id) {
		return enquiryUtils.getClaimableItems(id);
	}

	// a subsub of 0 or less adds up all sub-sub-categories
	@Override
	public final int sumEnquiries(EnquiryType type, int cat, int sub, int subsub) {
		// With maxSubSubCategories() = 3 and subsub 0, this adds the results for 1, 2 and 3. Each
		// recursive call has subsub of at least 1, so the recursion is only one level deep.
		if(subsub <= 0)
			return IntStream.rangeClosed(1, DefaultCategory.maxSubSubCategories()).map(sus -> sumEnquiries(type, cat, sub, sus)).sum();
		return DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).sumEnquiries();
	}

	@Override
	public final int countEnquiries(EnquiryType type, int cat, int sub, int subsub) {
		// Uses the same fan-out as sumEnquiries, but adds up the tree's countEnquiries() instead.
		if(subsub <= 0)
			return IntStream.rangeClosed(1, DefaultCategory.maxSubSubCategories()).map(sus -> countEnquiries(type, cat, sub, sus)).sum();
		return DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).countEnquiries();
	}

	@Override
	public final int lazySumEnquiries(EnquiryType type, int cat, int sub, int subsub) {
		// Uses the same fan-out, delegating to the tree's lazy variant per sub-sub-category.
		if(subsub <= 0)
			return IntStream.rangeClosed(1, DefaultCategory.maxSubSubCategories()).map(sus -> lazySumEnquiries(type, cat, sub, sus)).sum();
		return DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).lazySumEnquiries();
	}

	@Override
	public final int lazyCountEnquiries(EnquiryType type, int cat, int sub, int subsub) {
		if(subsub <= 0)
			return IntStream.rangeClosed(1, DefaultCategory.maxSubSubCategories()).map(sus -> lazyCountEnquiries(type, cat, sub, sus)).sum();
		return DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).lazyCountEnquiries();
	}

	@Override
	public final Triplet<Double, Integer, Integer> getKthLargestEnquiry(EnquiryType type, int cat, int sub, int subsub, int k) {
		// Only the tree is fetched outside the lock. The traversal itself runs under the read
		// lock.
		SelfBalancingBST tree = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub);
		return enquiryUtils.getReadWriteLock().readLock(() -> {
			SelfBalancingBSTNode node = SelfBalancingBST.KthLargestUsingMorrisTraversal(enquiryUtils, tree.getRoot(), k);
			// The triplet holds the node's key (price), count() and sum(). A null node gives a
			// null result rather than an empty triplet.
			return node == null ? null : Tuple.of(node.getKey(), node.count(), node.sum());
		});
	}

	@Override
	public final Triplet<Double, Integer, Integer> getKthSmallestEnquiry(EnquiryType type, int cat, int sub, int subsub, int k) {
		SelfBalancingBST tree = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub);
		return enquiryUtils.getReadWriteLock().readLock(() -> {
			// The traversal yields a key, not a node. A result of -1 is treated as not found by
			// the check below.
			double key = SelfBalancingBST.kthSmallest(enquiryUtils, tree.getRoot(), k);
			SelfBalancingBSTNode node = tree.getOrClosest(key, tree.getRoot());
			// getOrClosest can return a neighbouring node, so exact key equality makes sure the
			// counts belong to the kth key itself.
			return (key != -1 && node != null && node.getKey() == key) ? Tuple.of(key, node.count(), node.sum()) : null;
		});
	}

	@Override
	public final HashMap<String, Number> getEnquiryAsMap(UUID player, long id, EnquiryType type){
		return enquiryUtils.getEnquiryAsMap(player, id, type);
	}

	@Override
	public final HashMap<Long, HashMap<String, Number>> getEnquiriesAsMap(UUID player, EnquiryType type) {
		return enquiryUtils.getEnquiriesAsMap(player, type);
	}

	@Override
	public final boolean existEnquiries(EnquiryType type, int cat, int sub, int subsub) {
		return DefaultCategory.getCategory(cat).existEnquiries(type, sub, subsub);
	}

	@Override
	public final double getHighestEnquiryPriceOrDefault(EnquiryType type, int cat, int sub, int subsub)
	{
		double d;
		// A highest price of 0 means the tree is empty, so the category's default price for
		// sub/subsub is returned instead.
		return (d = getHighestEnquiryPrice(type, cat, sub, subsub)) == 0d? DefaultCategory.getCategory(cat).getDefaultPrice(sub, subsub) : d;
	}

	@Override
	public final double getLowestEnquiryPriceOrDefault(EnquiryType type, int cat, int sub, int subsub)
	{
		double d;
		return (d = getLowestEnquiryPrice(type, cat, sub, subsub)) == 0d? DefaultCategory.getCategory(cat).getDefaultPrice(sub, subsub) : d;
	}

	@Override
	public int getTax() {
		return pl.getTax();
	}

	@Override
	public TransactionDAO transactionDAO() {
		return this.transactionDAO;
	}

	@Override
	public IPlaceholderDAO placeholderDAO() {
		return placeholderDAO;
	}
	
	@Override
	public IStatisticsDAO statisticsDAO() {
		return this.statisticsDAO;
	}

	@Override
	public ItemDAO getItemDAO() {
		return itemDAO;
	}

	@Override
	public HashMap<String, Number> getHighestEnquiry(EnquiryType type, int cat, int sub, int subsub) {
		SelfBalancingBSTNode node = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).getMax();
		if (node == null) return null;
		// The max node groups every enquiry at the top price. Only its getOldest() entry is turned
		// into a map here.
		Enquiry highest = node.getOldest();
		return highest == null ? null : highest.asMap();
	}

	@Override
	public HashMap<String, Number> getLowestEnquiry(EnquiryType type, int cat, int sub, int subsub) {
		SelfBalancingBSTNode node = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).getMin();
		if (node == null) return null;
		Enquiry lowest = node.getOldest();
		return lowest == null ? null : lowest.asMap();
	}

	@Override
	public HashMap<Long, HashMap<String, Number>> getHighestEnquiries(EnquiryType type, int cat, int sub, int subsub) {
		SelfBalancingBSTNode node = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).getMax();
		if (node == null) return null;
		// Returns every enquiry at the top price, keyed by Long, instead of a single one.
		return node.asMap();
	}

	@Override
	public HashMap<Long, HashMap<String, Number>> getLowestEnquiries(EnquiryType type, int cat, int sub, int subsub) {
		SelfBalancingBSTNode node = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).getMin();
		if (node == null) return null;
		return node.asMap();
	}

	@Override
	public int getClaimable(UUID uuid, long id, EnquiryType type) {
		return enquiryUtils.getClaimable(uuid, id, type);
	}

	@Override
	public int getLeft(UUID uuid, long id, EnquiryType type) {
		return enquiryUtils.getLeft(uuid, id, type);
	}

	@Override
	public double getRemnants(UUID id) {
		return enquiryUtils.getRemnants(id);
	}

	@Override
	public double getRemnants(UUID uuid, long id) {
		return enquiryUtils.getRemnants(uuid, id);
	}

	@Override
	public int getRoundingPlaces() {
		// The config is read on every call, so the value always follows the currently loaded
		// configuration.
		return pl.getYamlConfig().getInt("enquiry.rounding-places");
	}

	// a price of 0 means no enquiry exists
	@Override
	public double getHighestEnquiryPrice(EnquiryType type) {
		// Empty categories report 0 and are skipped. For example, categories giving 0, 5 and 3
		// yield 5. The result stays 0 only if every category is empty.
		double max = 0d;
		for (int cat = 1; cat <= DefaultCategory.maxCategories(); cat++) {
			double d = getHighestEnquiryPrice(type, cat);
			if (d != 0d)
				max = Math.max(max, d);
		}
		return max;
	}

	@Override
	public double getHighestEnquiryPrice(EnquiryType type, int cat) {
		double max = 0d;
		for (int sub = 1; sub <= DefaultCategory.maxSubCategories(); sub++) {
			double d = getHighestEnquiryPrice(type, cat, sub);
			if (d != 0d)
				max = Math.max(max, d);
		}
		return max;
	}

	@Override
	public double getHighestEnquiryPrice(EnquiryType type, int cat, int sub) {
		double max = 0d;
		for (int subsub = 1; subsub <= DefaultCategory.maxSubSubCategories(); subsub++) {
			double d = getHighestEnquiryPrice(type, cat, sub, subsub);
			if (d != 0d)
				max = Math.max(max, d);
		}
		return max;
	}

	@Override
	public final double getHighestEnquiryPrice(EnquiryType type, int cat, int sub, int subsub) {
		SelfBalancingBSTNode node = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).getMax();
		return node == null ? 0d : node.getKey();
	}

	@Override
	public double getLowestEnquiryPrice(EnquiryType type) {
		double min = 0d;
		// Walks the same fan-out as the highest-price methods, from categories down through subs
		// to sub-sub-categories.
		for (int cat = 1; cat <= DefaultCategory.maxCategories(); cat++) {
			double d = getLowestEnquiryPrice(type, cat);
			if (d != 0d) {
				// min starts at 0 as "nothing seen yet". Without seeding it from the first
				// non-zero price, Math.min(0, d) would keep it at 0. For example, 0, 7, 4 skips 0,
				// seeds 7, then ends at 4.
				if(min == 0d)
					min = d;
				min = Math.min(min, d);
			}
		}
		return min;
	}

	@Override
	public double getLowestEnquiryPrice(EnquiryType type, int cat) {
		double min = 0d;
		for (int sub = 1; sub <= DefaultCategory.maxSubCategories(); sub++) {
			double d = getLowestEnquiryPrice(type, cat, sub);
			if (d != 0d) {
				// Uses the same seeding as the all-category version, so an empty sub-category
				// cannot pull the minimum down to 0.
				if(min == 0d)
					min = d;
				min = Math.min(min, d);
			}
		}
		return min;
	}

	@Override
	public double getLowestEnquiryPrice(EnquiryType type, int cat, int sub) {
		double min = 0d;
		for (int subsub = 1; subsub <= DefaultCategory.maxSubSubCategories(); subsub++) {
			double d = getLowestEnquiryPrice(type, cat, sub, subsub);
			if (d != 0d) {
				// Uses the same seeding: the first non-empty sub-sub-category sets min, and later
				// ones can only lower it.
				if(min == 0d)
					min = d;
				min = Math.min(min, d);
			}
		}
		return min;
	}

	@Override
	public double getLowestEnquiryPrice(EnquiryType type, int cat, int sub, int subsub) {
		SelfBalancingBSTNode node = DefaultCategory.getCategory(cat).getEnquiries(type, sub, subsub).getMin();
		// getMin() is null for an empty tree, which is reported as 0 so the callers above can skip
		// it.
		return node == null ? 0d : node.getKey();
	}
}
