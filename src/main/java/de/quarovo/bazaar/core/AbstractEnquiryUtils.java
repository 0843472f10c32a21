/*
 * Keeps each player's buy orders and sell offers in per-player YAML files and matches them in
 * memory against price-ordered trees obtained from DefaultCategory by category, sub and subsub.
 * Files are loaded on demand into two maps keyed by owner, stamped on each access, and saved and
 * dropped by run(), which sweeps for expired entries every CACHE_TIMEOUT_SEC seconds. insert fills
 * an incoming enquiry from the opposite tree through process, then parks any remainder in its own
 * tree. Most public methods wrap a private helper in the read or write lock of readWriteLock, and
 * the helpers expect that lock to be held. load rebuilds the trees from disk at start using
 * several worker threads.
 */
package de.quarovo.bazaar.core;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.core.record.Record.RecordDataType;
import de.quarovo.bazaar.core.record.RecordArchive;
import de.quarovo.bazaar.core.refund.CorruptedEnquiryRefund;
import de.quarovo.bazaar.core.refund.RefundResult;
import de.quarovo.bazaar.core.refund.RefundType;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.misc.CustomReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.simpleyaml.configuration.ConfigurationSection;
import org.simpleyaml.configuration.file.YamlFile;

abstract class AbstractEnquiryUtils implements Runnable {

	/**
	 * Serves both as the idle lifetime of a cached file in expired and as the pause between sweeps
	 * in run.
	 */
	public static final int CACHE_TIMEOUT_SEC = 10;

	protected final CustomReentrantReadWriteLock readWriteLock = new CustomReentrantReadWriteLock(true);
	/**
	 * Cached files keyed by owner. An entry is created on first access through getSellOfferFile
	 * and is removed by checkTimeout only after it has been saved.
	 */
	protected final Map<UUID, EnquiryFile> sellOfferFiles = new ConcurrentHashMap<>();
	protected final Map<UUID, EnquiryFile> buyOrderFiles = new ConcurrentHashMap<>();
	protected final String dir;

	protected final CorruptedEnquiryRefund refund;
	/**
	 * checkTimeout sets this to false when a sweep finds a large backlog. run then skips one sleep
	 * and sets it back to true.
	 */
	protected boolean wait = true;
	/**
	 * Per type, the ids that checkTimeout sorted by last access, oldest first, for its sweep.
	 */
	protected final Map<Enquiry.EnquiryType, List<UUID>> cache = new HashMap<>();

	public AbstractEnquiryUtils(String dir, CorruptedEnquiryRefund refund) {
		this.dir = dir;
		this.refund = refund;
	}

	/**
	 * @return the tree of specified type
	 */
	public SelfBalancingBST getTree(final EnquiryType type, final int cat, final int sub, final int subsub) {
		// The tree of the requested side for the category triple. Any other type throws
		// IllegalArgumentException.
		final DefaultCategory c = DefaultCategory.getCategory(cat);
		switch (type) {
		case BUY_ORDER:
			return c.getBuyOrders(sub, subsub);
		case SELL_OFFER:
			return c.getSellOffers(sub, subsub);
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void run() {
		// Each pass sweeps buy orders, then sell offers, and sleeps unless the last sweep asked
		// for an immediate rerun. An interrupt during the sleep ends the thread.
		while (!Thread.interrupted()) {
			int i = checkTimeout(EnquiryType.BUY_ORDER);
			if(i > 0)
				System.out.println(i + " Enquiry Files exceeded their cache lifetime");
			i = checkTimeout(EnquiryType.SELL_OFFER);
			if(i > 0)
				System.out.println(i + " Enquiry Files exceeded their cache lifetime");
			System.gc();
		    try {
		    	if(wait)
		    		Thread.sleep(TimeUnit.SECONDS.toMillis(CACHE_TIMEOUT_SEC));
		    	else wait = true;
		    } catch (InterruptedException e) {
		    	break;
		    }
		}
	}
	
	protected boolean expired(EnquiryFile file) {
		// Expired once the idle time is strictly over the timeout. For example, a file last
		// accessed at 1000 ms is still live at 11000 ms and expired at 11001 ms.
		if(file.getLastAccess() + TimeUnit.SECONDS.toMillis(CACHE_TIMEOUT_SEC) < System.currentTimeMillis()) return true;
		return false;
	}

	protected int checkTimeout(EnquiryType type) {
		final Map<UUID, EnquiryFile> map = type == EnquiryType.BUY_ORDER ? buyOrderFiles : sellOfferFiles;
		// When the list is empty, it is rebuilt from the current map keys and sorted, so that the
		// least recently used files are tried first.
		List<UUID> sortedIds = cache.computeIfAbsent(type, k -> new ArrayList<>());
		if(sortedIds.isEmpty()) {
			if(map.isEmpty()) return 0;
			sortedIds = new ArrayList<>(map.keySet());
			// The last accesses are read once before the sort, because files may be removed or
			// refreshed while it runs, and changing keys break the sort. An id whose file is gone
			// sorts first.
			final Map<UUID, Long> lastAccess = new HashMap<>();
			for (UUID id : sortedIds) {
				EnquiryFile file = map.get(id);
				lastAccess.put(id, file == null ? 0L : file.getLastAccess());
			}
			Collections.sort(sortedIds, Comparator.comparing(lastAccess::get));
		}
		// At most the 1000 oldest ids are examined in one call. For example, with 1500 cached
		// files only the first 1000 in sort order are looked at.
		Set<UUID> check = new HashSet<>(sortedIds.subList(0, Math.min(sortedIds.size(), 1000)));
		sortedIds = sortedIds.subList(check.size(), sortedIds.size());
		Iterator<UUID> uiditer = check.iterator();
		// First pass: keeps only the ids whose file is still cached and already expired. Files
		// removed or still in use drop out here.
		while(uiditer.hasNext()) {
			UUID id = uiditer.next();
			EnquiryFile file = map.get(id);
			if(file == null || !expired(file)) {
				uiditer.remove();
				continue;
			}
		}		
		// with more than 700 expired entries the next check runs without sleeping
		if(check.size() > 700) {
			this.wait = false;
		}
		uiditer = check.iterator();
		final AtomicInteger cnt = new AtomicInteger();
		while(uiditer.hasNext()) {
			final UUID id = uiditer.next();
			final EnquiryFile file = map.get(id);
			// Expiry is checked again inside the write lock, because another thread may have
			// touched the file between the two passes. The file is saved before it leaves the map,
			// so unsaved changes are not lost.
			if(file != null && expired(file))  {
				readWriteLock.writeLock(() -> {
					if(!expired(file)) return;//entry refreshed - skip
					saveYamlFile(file);
					cnt.incrementAndGet();
					map.remove(id);
				});
			}
		}
		return cnt.get();
	}

	/**
	 * The category, sub and subsub each run from 1 up to their maximum, inclusive.
	 */
	protected boolean check(int cat, int sub, int subsub) {
		// Returns false for any value outside its range, including zero and negatives. For
		// example, (1, 1, 0) is rejected because subsub is not positive.
		if (cat <= 0 || cat > DefaultCategory.maxCategories() || sub > DefaultCategory.maxSubCategories() || sub <= 0
				|| subsub <= 0 || subsub > DefaultCategory.maxSubSubCategories())
			return false;
		return true;
	}
	
	protected abstract void onEnquiryFill(Enquiry e);

	public CustomReentrantReadWriteLock getReadWriteLock() {
		return readWriteLock;
	}

	private YamlFile createOrLoadFile(String path) {
		// Loads the file, or creates it when it does not exist. An IOException becomes an
		// IllegalStateException naming the path.
		YamlFile file = new YamlFile(new File(path));
		try {
			file.createOrLoad();
			return file;
		} catch (IOException e) {
			throw new IllegalStateException("Could not create file " + path, e);
		}
	}

	public void checkFiles(final UUID id) {
		// Forces both of the owner's files into the cache under the write lock and refreshes their
		// last access.
		readWriteLock.writeLock(() -> {
			getSellOfferFile(id);
			getBuyOrderFile(id);
		});
	}

	private EnquiryFile getSellOfferFile(final UUID id) {
		// The file is loaded only once per cache lifetime, but every call, hit or miss, renews the
		// access stamp that expired checks.
		return sellOfferFiles.computeIfAbsent(id,
				key -> new EnquiryFile(createOrLoadFile(dir + "/player/" + key + "/sell_offer.yml"))).updateLastAccess();
	}

	private EnquiryFile getBuyOrderFile(final UUID id) {
		return buyOrderFiles.computeIfAbsent(id,
				key -> new EnquiryFile(createOrLoadFile(dir + "/player/" + key + "/buy_order.yml"))).updateLastAccess();
	}

	// no locking here; callers hold the lock
	private EnquiryFile getEnquiryFile(EnquiryType type, UUID id) {
		switch (type) {
		case BUY_ORDER:
			return getBuyOrderFile(id);
		case SELL_OFFER:
			return getSellOfferFile(id);
		}
		throw new IllegalArgumentException();
	}

	public HashSet<String> getOperations(UUID player, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getOperations0(player, id, type);
		});
	}

	private HashSet<String> getOperations0(UUID player, long id, EnquiryType type) {
		// Returns null, not an empty set, when the enquiry has no ops entry under the key id.ops.
		YamlFile file = getEnquiryFile(type, player).getFile();

		if (!file.contains(id + "." + "ops"))
			return null;
		return new HashSet<>(
				file.getStringList(id + "." + "ops"));
	}

	public HashMap<Long, HashMap<String, Number>> getEnquiriesAsMap(UUID player, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getEnquiries(getEnquiryFile(type, player), type);
		});
	}

	public HashMap<String, Number> getEnquiryAsMap(UUID player, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getEnquiryAsMap(getEnquiryFile(type, player), id, type);
		});
	}

	private HashMap<Long, HashMap<String, Number>> getEnquiries(EnquiryFile file, EnquiryType type) {
		// Each top-level key of the file is an enquiry id. A key that is not a number makes
		// Long.valueOf throw NumberFormatException.
		return file.getFile().getKeys(false).stream().map(Long::valueOf)
				.collect(Collectors.toMap(id -> id, id -> getEnquiryAsMap(file, id, type), (a, b) -> {
					throw new IllegalStateException("duplicate entries");
				}, () -> new HashMap<>()));
	}

	private HashMap<String, Number> getEnquiryAsMap(EnquiryFile file, long id, EnquiryType type) {
		// Maps every key of the enquiry's section to its stored number. The ops entry is replaced
		// by Operation.compute applied to the price and to the parsed operations.
		final ConfigurationSection cs = file.getFile().getConfigurationSection(String.valueOf(id));
		return cs.getKeys(false).stream()
				.collect(Collectors.toMap(key -> key, key -> {
					if ("ops".equals(key))
						return Operation.compute(cs.getDouble("price"),
								getOperations(
										UUID.fromString(file.getFile().getConfigurationFile().getParentFile().getName()),
										id, type).stream().map(Operation::fromString).collect(Collectors.toSet()));
					return (Number) cs.get(key);
				}, (a, b) -> {
					throw new IllegalStateException("duplicate entries");
				}, () -> new HashMap<>()));
	}

	public void insert(Enquiry e) {
		readWriteLock.writeLock(() -> {
			insert0(e, true);
		});
	}

	private void insert0(Enquiry e, boolean fileStuff) {
		// Loading passes false here: the files are then neither forced into the cache nor
		// rewritten before matching.
		if (fileStuff)
			checkFiles(e.getOwner());
		// An enquiry with nothing left never enters a tree. If it still has claimable units it is
		// left alone. Otherwise it goes to checkCorrupted, and an EDUCT refund reruns the insert.
		if (e.getLeft() == 0) {
			if (e.getClaimable() > 0)
				return;
			RefundResult result = checkCorrupted(e);
			if(result.getType() == RefundType.EDUCT) {
				insert0(e, true);
			}
			return;
		}
		if(fileStuff)
			e.writeToFile(getEnquiryFile(e.getType(), e.getOwner()));

		SelfBalancingBST complementaryTree = getTree(e.getType().reverse(), e.getCategory(), e.getSubCategory(),
				e.getSubSubCategory());
		SelfBalancingBST tree = getTree(e.getType(), e.getCategory(), e.getSubCategory(), e.getSubSubCategory());
		// Count and sum include the new enquiry before matching. process then subtracts each
		// matched amount from both trees.
		tree.incrementCount();
		tree.addSum(e.getLeft());
		List<Enquiry> complementaryEnquiries = null;
		// A sell offer matches buy orders priced at or above it, and a buy order matches sell
		// offers priced at or below it. Candidates are tried in ascending id order, not by price.
		if (e.getType() == EnquiryType.SELL_OFFER) {
			complementaryEnquiries = complementaryTree.getEqualOrMore(e.getPrice(), complementaryTree.getRoot())
					.stream().map(SelfBalancingBSTNode::getEnquiries).flatMap(Collection::stream)
					.sorted((a, b) -> Long.valueOf(a.getId()).compareTo(Long.valueOf(b.getId()))).collect(Collectors.toList());
		} else {
			complementaryEnquiries = complementaryTree.getLessOrEqual(e.getPrice(), complementaryTree.getRoot())
					.stream().map(SelfBalancingBSTNode::getEnquiries).flatMap(Collection::stream)
					.sorted((a, b) -> Long.valueOf(a.getId()).compareTo(Long.valueOf(b.getId()))).collect(Collectors.toList());
		}
		int index = 0;
		// Matching stops when the incoming enquiry is filled or the candidates run out. Only the
		// unfilled rest is inserted at its price.
		while (index < complementaryEnquiries.size() && e.getLeft() > 0) {
			process(e, complementaryEnquiries.get(index++), complementaryTree, tree);
		}
		if (e.getLeft() > 0)
			tree.insert(e.getPrice(), e);
	}

	/**
	 * Here a is the incoming enquiry and at its tree, while b is the matched enquiry and bt its
	 * tree. Both sides lose the same amount and gain the same claimable count.
	 */
	private void process(Enquiry a, Enquiry b, SelfBalancingBST bt, SelfBalancingBST at) {
		// For example, a with 5 left and b with 3 left gives reducible 3. Afterwards a has 2 left,
		// b has 0, and both gain 3 claimable.
		final int reducible = Math.min(a.getLeft(), b.getLeft());
		a.left -= reducible;
		b.left -= reducible;
		a.addClaimable(reducible);
		b.addClaimable(reducible);
		final SellOffer so = a.getType() == EnquiryType.SELL_OFFER ? (SellOffer) a : (SellOffer) b;
		final BuyOrder bo = a.getType() == EnquiryType.BUY_ORDER ? (BuyOrder) a : (BuyOrder) b;
		

		// The buyer's overpay is kept as remnants. For example, a buy order at 10 matched with a
		// sell offer at 8 for 3 units adds (10 - 8) * 3 = 6.
		if(bo.getPrice() > so.getPrice()) {
			bo.addRemnants((bo.getPrice() - so.getPrice()) * reducible);
		}
		
		at.removeSum(reducible);
		bt.removeSum(reducible);
		// Each trade is recorded twice, once per side, each at that side's own price and category
		// triple.
		RecordArchive.getInstance().addRecord(RecordDataType.SELL_OFFER, reducible, so.getPrice(), new int[] {so.getCategory(), so.getSubCategory(), so.getSubSubCategory()});
		RecordArchive.getInstance().addRecord(RecordDataType.BUY_ORDER, reducible, bo.getPrice(), new int[] {bo.getCategory(), bo.getSubCategory(), bo.getSubSubCategory()});
		saveEnquiry(a);
		saveEnquiry(b);
		// After saving, a side that reached zero left is removed from its tree and reported as
		// filled by checkEnquiry0.
		checkEnquiry0(a);
		checkEnquiry0(b);
	}

	public boolean exists(UUID owner, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getEnquiryFile(type, owner).getFile().contains(String.valueOf(id));
		});
	}

	public int getLeft(UUID owner, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getInt0(owner, id, type, "left");
		});
	}

	public int getCategory(UUID owner, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getInt0(owner, id, type, "category");
		});
	}

	public int getSubCategory(UUID owner, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getInt0(owner, id, type, "sub");
		});
	}

	public int getSubSubCategory(UUID owner, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getInt0(owner, id, type, "subsub");
		});
	}

	protected int getInt0(UUID owner, long id, EnquiryType type, String path) {
		final EnquiryFile file = getEnquiryFile(type, owner);
		// Validate.isTrue throws IllegalArgumentException with path, id, owner and type when the
		// key id.path is missing. The file's default integer is never returned.
		Validate.isTrue(file.getFile().contains(id + "." + path),
				String.format("'%s' for %s (%s, %s) not found", path, String.valueOf(id), owner.toString(), type.name()));
		return file.getFile().getInt(id + "." + path);
	}

	public double getPrice(UUID owner, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getDouble0(owner, id, type, "price");
		});
	}

	protected double getDouble0(UUID owner, long id, EnquiryType type, String path) {
		final EnquiryFile file = getEnquiryFile(type, owner);
		Validate.isTrue(file.getFile().contains(id + "." + path),
				String.format("'%s' for %s (%s, %s) not found", path, String.valueOf(id), owner.toString(), type.name()));
		return file.getFile().getDouble(id + "." + path);
	}

	public int countEnquiries(UUID uuid) {
		return readWriteLock.readLock(() -> {
			return countSellOffers(uuid) + countBuyOrders(uuid);
		});
	}

	public int countSellOffers(UUID uuid) {
		return readWriteLock.readLock(() -> {
			return getSellOfferFile(uuid).getFile().getKeys(false).size();
		});
	}

	public int countBuyOrders(UUID uuid) {
		return readWriteLock.readLock(() -> {
			return getBuyOrderFile(uuid).getFile().getKeys(false).size();
		});
	}

	public double getClaimableCoins(UUID uuid) {
		return readWriteLock.readLock(() -> {
			// Sums price times claimable over every sell offer of the player. An enquiry id that
			// is not numeric makes Long.valueOf throw.
			return getSellOfferFile(uuid).getFile().getKeys(false).stream().map(Long::valueOf)
					.map(key -> getClaimableCoins0(uuid, key)).mapToDouble(Double::valueOf).sum();
		});
	}

	public double getClaimableCoins(UUID uuid, long id) {
		return readWriteLock.readLock(() -> {
			return getClaimableCoins0(uuid, id);
		});
	}

	protected double getClaimableCoins0(UUID uuid, long id) {
		// Coins owed for one sell offer. For example, price 2.5 and 4 claimable give 10.0.
		return getDouble0(uuid, id, EnquiryType.SELL_OFFER, "price")
				* getClaimable0(uuid, id, EnquiryType.SELL_OFFER);
	}

	public int getClaimableItems(UUID uuid) {
		return readWriteLock.readLock(() -> {
			return getBuyOrderFile(uuid).getFile().getKeys(false).stream().map(Long::valueOf)
					.map(key -> getClaimableItems0(uuid, key)).mapToInt(Integer::valueOf).sum();
		});
	}

	public int getClaimableItems(UUID uuid, long id) {
		return readWriteLock.readLock(() -> {
			return getClaimableItems0(uuid, id);
		});
	}

	private int getClaimableItems0(UUID uuid, long id) {
		return getClaimable0(uuid, id, EnquiryType.BUY_ORDER);
	}
	
	public void setRemnants(UUID uuid, long id, double d) {
		// Writes only the file entry. No in-memory enquiry is updated here, unlike setClaimable.
		readWriteLock.writeLock(() -> {
			set(getBuyOrderFile(uuid), id, "remnants", d);
		});
	}
	
	public double getRemnants(UUID id) {
		return readWriteLock.readLock(() -> {
			// Sums remnants over all buy orders of the player. A buy order without a stored
			// remnants entry makes getDouble0 throw.
			return getBuyOrderFile(id).getFile().getKeys(false).stream().map(k -> getRemnants0(id, Long.valueOf(k))).mapToDouble(Double::valueOf).sum();
		});
	}
	
	public double getRemnants(UUID uuid, long id) {
		return readWriteLock.readLock(() -> {
			return getRemnants0(uuid, id);
		});
	}

	private double getRemnants0(UUID uuid, long id) {
		return getDouble0(uuid, id, EnquiryType.BUY_ORDER, "remnants");
	}

	public int getClaimable(UUID uuid, long id, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getClaimable0(uuid, id, type);
		});
	}

	private int getClaimable0(UUID uuid, long id, EnquiryType type) {
		return getInt0(uuid, id, type, "claimable");
	}

	public void setClaimable(UUID uuid, long id, EnquiryType type, int val) {
		readWriteLock.writeLock(() -> {
			set(getEnquiryFile(type, uuid),id, "claimable", val);
			SelfBalancingBST tree = getTree(type, getCategory(uuid, id, type), getSubCategory(uuid, id, type), getSubSubCategory(uuid, id, type));
			SelfBalancingBSTNode node = tree.getOrClosest(getPrice(uuid, id, type), tree.getRoot());
			if(node == null || node.getKey() != getPrice(uuid, id, type))
				return;
			Enquiry e = node.get(id);
			if(e == null)
				return;
			e.claimable = val;
		});
	}

	protected void set(EnquiryFile file, long id, String path, Object val) {
		file.getFile().set(id + "." + path, val);
	}

	void checkEnquiry(Enquiry e) {
		readWriteLock.writeLock(() -> {
			checkEnquiry0(e);
		});
	}

	/**
	 * Acts only on enquiries with nothing left. Such an enquiry is taken out of its price node,
	 * the node is dropped when emptied, and the file entry is deleted only when nothing is left to
	 * claim.
	 */
	private void checkEnquiry0(Enquiry e) {
		if (e.getLeft() != 0)
			return;
		SelfBalancingBST tree = getTree(e.getType(), e.getCategory(), e.getSubCategory(), e.getSubSubCategory());
		SelfBalancingBSTNode node = tree.getOrClosest(e.getPrice(), tree.getRoot());
		// No node in the tree: the enquiry is still reported as filled and counted off, and is
		// then passed to checkCorrupted.
		if (node == null) {
			if (e.getLeft() == 0) {
				onEnquiryFill(e);
				tree.decrementCount();
			}
			checkCorrupted(e);
			return;
		}
		if (e.getLeft() == 0) {
			node.remove(e.getId());
			tree.decrementCount();
		}
		if (node.isEmpty())
			tree.deleteKey(e.getPrice());
		if (e.getLeft() == 0 && !e.hasClaimable()) {
			deleteEnquiry(e);
		}
		if (e.getLeft() == 0)
			onEnquiryFill(e);
	}

	protected RefundResult checkCorrupted(Enquiry e) {
		// Only an enquiry with neither units left nor anything to claim is handled. It is logged,
		// passed to the refund, and saved when the refund gives a result. Otherwise the method
		// returns null.
		if (e.getLeft() != 0 || e.getClaimable() != 0)
			return null;
		System.err.println("Found corrupt " + e.getType() + " (" + e.getId() + ") by " + e.getOwner());
		RefundResult result = refund.compute(e);
		if(result != null)
			saveEnquiry(e);
		return result;
	}

	public void load(int loadThreads) {
		System.out.println("Loading Enquiries from Files...");
		File playerDir = new File(dir + "/player");
		// With no player directory, or an empty one, the caches are kept as they are and nothing
		// is loaded.
		if (!playerDir.exists() || playerDir.listFiles().length == 0) {
			System.out.println("No Files found!");
			return;
		}
		buyOrderFiles.clear();
		sellOfferFiles.clear();

		final AtomicInteger count = new AtomicInteger();
		
		final File[] files = playerDir.listFiles();
		final AtomicInteger cnt = new AtomicInteger();
		// Counts the worker threads still running. Each worker takes the next directory index from
		// cnt until the list is exhausted, then decrements this.
		final AtomicInteger threads = new AtomicInteger(loadThreads);
		System.out.println("Using " + threads.get() +  " threads to load enquiries");
		for(int i = 0; i < loadThreads; i++) {
			final int threadNum = i;
			new Thread(() -> {
				Thread.currentThread().setName("EnquiryLoader-" +  threadNum);
				while(true) {
					int pos = cnt.getAndIncrement();
					if(pos >= files.length) {
						threads.decrementAndGet();
						return;
					}
					File p = files[pos];
					// An entry not named as a UUID, or a file that cannot be loaded, is logged and
					// skipped, so that the thread goes on and is counted off.
					try {
						UUID id = UUID.fromString(p.getName());
						EnquiryFile yamlSellOffer = new EnquiryFile(createOrLoadFile(dir + "/player/" + id + "/sell_offer.yml"));
						EnquiryFile yamlBuyOrder = new EnquiryFile(createOrLoadFile(dir + "/player/" + id + "/buy_order.yml"));

						ArrayList<Enquiry> buy_order = getEnquiriesFromFile(yamlBuyOrder, EnquiryType.BUY_ORDER,
								id);
						// Both files are read, and old entries moved, before an insert may cache them.
						ArrayList<Enquiry> sell_offer = getEnquiriesFromFile(yamlSellOffer, EnquiryType.SELL_OFFER,
								id);
						count.addAndGet(buy_order.size());
						// Each enquiry is inserted under its own write-lock call, so workers
						// interleave between single inserts.
						buy_order.forEach(b -> readWriteLock.writeLock(() -> {
							insert0(b, false);
						}));

						count.addAndGet(sell_offer.size());
						sell_offer.forEach(s -> readWriteLock.writeLock(() -> {
							insert0(s, false);
						}));
					} catch (RuntimeException e) {
						System.err.println("Could not load the enquiries of " + p.getName() + ": " + e);
					}
				}
			}).start();
		}
		// The caller waits, polling every millisecond, until every worker has finished. An
		// interrupt returns at once, without the total being printed.
		while(threads.get() > 0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
		System.out.println("Loaded total of " + count + " Enquiries");
	}

	private boolean canFormat(String value) {
		// True when the key is not a whole number, which marks an entry that formatEnquiry must
		// move under a numeric id.
		try {
			Long.valueOf(value);
			return false;
		}catch(NumberFormatException e) {
			return true;
		}
	}
	
	private ArrayList<Enquiry> getEnquiriesFromFile(EnquiryFile fc, EnquiryType type, UUID owner) {
		ArrayList<Enquiry> es = new ArrayList<>();
		Iterator<String> ids = fc.getFile().getKeys(false).iterator();
		String id = null;
		while (ids.hasNext()) {
			id = ids.next();
			if(canFormat(id))
				id = formatEnquiry(id, fc);
			ConfigurationSection cs = fc.getFile().getConfigurationSection(id);
			int category = cs.getInt("category");
			int sub = cs.getInt("sub");
			int subsub = cs.getInt("subsub");
			// Entries whose category triple fails check are logged and skipped. They stay in the
			// file but get no Enquiry.
			if (!check(category, sub, subsub)) {
				System.err.println(id + ": invalid category: " + cs);
				continue;
			}
			HashSet<Operation> ops = new HashSet<>();
			if (cs.contains("ops"))
				ops = cs.getStringList("ops").stream().map(Operation::fromString)
						.collect(Collectors.toCollection(HashSet::new));
			Enquiry e = null;
			if (type == EnquiryType.SELL_OFFER) {
				e = new SellOffer(cs.getInt("amount"), cs.getDouble("price"), owner, category, sub, subsub,
						cs.getInt("left"), Long.valueOf(id), cs.getInt("claimable"), ops);
			} else {
				e = new BuyOrder(cs.getInt("amount"), cs.getDouble("price"), owner, category, sub, subsub,
						cs.getInt("left"), Long.valueOf(id), cs.getInt("claimable"), cs.getDouble("remnants", 0),
						ops);
			}

			es.add(e);
		}
		return es;
	}
	
	private String formatEnquiry(String from, EnquiryFile file) {
		// Copies every field of the old section except timestamp under the stored timestamp as the
		// new id, removes the old key, and saves at once, so the move reaches the disk before
		// matching begins.
		final ConfigurationSection cs = file.getFile().getConfigurationSection(from);
		final String id = String.valueOf(cs.getLong("timestamp"));
		for(String key : cs.getKeys(false)) {
			if("timestamp".equals(key))
				continue; //already set
			file.getFile().set(id + "." + key, cs.get(key));
		}
		file.getFile().remove(from);
		saveYamlFile(file);
		System.out.println("Formatted " + from + " -> " + id);
		return id;
	}

	public void save() {
		// Writes every cached file under the write lock. Files already dropped by the expiry sweep
		// were saved when they left the cache.
		readWriteLock.writeLock(() -> {
			System.out.println("Saving enquiries!");
			sellOfferFiles.values().forEach(this::saveYamlFile);
			buyOrderFiles.values().forEach(this::saveYamlFile);
			System.out.println("Saved!");
		});
	}

	private void saveYamlFile(EnquiryFile file) {
		try {
			// A failed save is only logged. The in-memory data stays as it is, and the caller is
			// not told.
			file.getFile().save();
		} catch (IOException e) {
			System.err.println("Could not save enquiries in " + file.getFile().getFilePath() + ": "
					+ e.getLocalizedMessage());
		}
	}

	public Enquiry getEnquiry(long id, int cat, int sub, int subsub, double price, EnquiryType type) {
		return readWriteLock.readLock(() -> {
			return getEnquiry0(id, cat, sub, subsub, price, type);
		});
	}

	private Enquiry getEnquiry0(long id, int cat, int sub, int subsub, double price, EnquiryType type) {
		SelfBalancingBST tree = getTree(type, cat, sub, subsub);
		SelfBalancingBSTNode node = tree.getOrClosest(price, tree.getRoot());
		// getOrClosest can return a neighbouring price. Only a node with exactly this price
		// counts, so any other node gives null.
		if (node == null || node.getKey() != price)
			return null;
		return node.get(id);
	}

	public void deleteEnquiry(Enquiry e) {
		deleteEnquiry(e.getOwner(), e.getId(), e.getType());
	}

	public void deleteEnquiry(UUID uuid, long id, EnquiryType type) {
		readWriteLock.writeLock(() -> {
			// Removes the id section from the cached file only. It reaches the disk on the next
			// save of that file.
			getEnquiryFile(type, uuid).getFile().remove(String.valueOf(id));
		});
	}

	public void cancelEnquiry(Enquiry e) {
		readWriteLock.writeLock(() -> {
			cancelEnquiry0(e);
		});
	}

	private void cancelEnquiry0(Enquiry e) {
		// The file entry is removed before the tree lookup. A missing or mismatched node then
		// throws IllegalStateException, and count and sum are lowered by the enquiry's remaining
		// amount.
		e.deleteFromFile(getEnquiryFile(e.getType(), e.getOwner()));
		SelfBalancingBST tree = getTree(e.getType(), e.getCategory(), e.getSubCategory(), e.getSubSubCategory());
		SelfBalancingBSTNode node = tree.getOrClosest(e.getPrice(), tree.getRoot());
		if (node == null || node.getKey() != e.getPrice() || !node.contains(e.getId()))
			throw new IllegalStateException(String.format("enquiry to cancel not found %s", e.toString()));
		node.remove(e.getId());
		if (node.isEmpty())
			tree.deleteKey(node.getKey());
		tree.removeSum(e.getLeft());
		tree.decrementCount();
	}
	
	public boolean removeEnquiryFromNode(Enquiry e) {
		return readWriteLock.<Boolean>writeLock(() -> removeEnquiryFromNode0(e));
	}
	
	/**
	 * Takes the enquiry out of its exact-price node and drops the node when it is emptied. Unlike
	 * cancelEnquiry0, it leaves the file and the tree's count and sum untouched. Returns true only
	 * when the id was present.
	 */
	private boolean removeEnquiryFromNode0(Enquiry e) {
		SelfBalancingBST tree = getTree(e.getType(), e.getCategory(), e.getSubCategory(), e.getSubSubCategory());
		SelfBalancingBSTNode node = tree.getOrClosest(e.getPrice(), tree.getRoot());
		if (node == null || node.getKey() != e.getPrice())
			return false;
		e = node.remove(e.getId());
		if (node.isEmpty())
			tree.deleteKey(node.getKey());
		if(e != null)
			return true;
		return false;
	}

	public void saveEnquiry(Enquiry e) {
		readWriteLock.writeLock(() -> {
			e.writeToFile(getEnquiryFile(e.getType(), e.getOwner()));
		});
	}

	// lowers the amount left; true if it did not drop below zero
	public boolean reduce(Enquiry e, int subtract) {
		// The amount stays lowered even when false is returned. For example, 2 left minus 5 leaves
		// -3.
		e.left -= subtract;
		if (e.left >= 0)
			return true;
		return false;
	}

}
