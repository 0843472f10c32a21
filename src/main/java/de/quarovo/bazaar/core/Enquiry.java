package de.quarovo.bazaar.core;

import de.quarovo.bazaar.hook.Operation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.simpleyaml.configuration.file.YamlFile;

/**
 * A buy order or a sell offer of one player for one item at one unit price. It is stored in the
 * owner's file under its id, which is the creation time in millis.
 */
public abstract class Enquiry {

	public static enum EnquiryType {
		BUY_ORDER, SELL_OFFER;

		/**
		 * @return the side an enquiry of this type is matched against
		 */
		public EnquiryType reverse() {
			return this == BUY_ORDER ? SELL_OFFER : BUY_ORDER;
		}

		public byte asByte() {
			// BUY_ORDER is 0 and SELL_OFFER is 1. Reordering the constants changes the bytes
			// already in use.
			return (byte) ordinal();
		}

		public static EnquiryType fromByte(byte value) {
			// Negative values and values past the last constant are rejected.
			if (value < 0 || value >= values().length)
				throw new IllegalArgumentException("no enquiry type " + value);
			return values()[value];
		}
	}

	/**
	 * The last id handed out or loaded. A new id is the current millis, or one more than the last
	 * id when that is taken already, so no two enquiries share an id, whoever owns them.
	 */
	private static final AtomicLong LAST_ID = new AtomicLong();

	protected final int amount;
	protected final double price;
	protected final UUID owner;
	protected final int category;
	protected final int subCategory;
	protected final int subSubCategory;
	protected final long id;
	protected final HashSet<Operation> ops;
	/**
	 * These are package-private, so the core package changes them without the setters.
	 */
	int left;
	int claimable;

	/**
	 * A new enquiry: nothing is filled yet.
	 */
	protected Enquiry(int amount, double price, UUID owner, int category, int subCategory, int subSubCategory,
			HashSet<Operation> ops) {
		// A new enquiry starts with left equal to amount and nothing claimable.
		this(amount, price, owner, category, subCategory, subSubCategory, amount, nextId(), 0, ops);
	}

	/**
	 * An enquiry read from its file.
	 */
	protected Enquiry(int amount, double price, UUID owner, int category, int subCategory, int subSubCategory,
			int left, long id, int claimable, HashSet<Operation> ops) {
		this.amount = amount;
		this.price = price;
		this.owner = owner;
		this.category = category;
		this.subCategory = subCategory;
		this.subSubCategory = subSubCategory;
		this.left = left;
		this.id = id;
		this.claimable = claimable;
		// The set is copied, so later changes to the caller's set do not reach the enquiry.
		this.ops = ops == null ? new HashSet<>() : new HashSet<>(ops);
		// A loaded id raises LAST_ID, so a new id never repeats an id read from a file.
		LAST_ID.accumulateAndGet(id, Math::max);
	}

	private static long nextId() {
		final long now = System.currentTimeMillis();
		// The time is read outside the lambda, which may run more than once under contention. For
		// example, with last 1000 and now 1000 the id is 1001, while now 1500 gives 1500.
		return LAST_ID.updateAndGet(last -> Math.max(now, last + 1));
	}

	public abstract EnquiryType getType();

	public long getId() {
		return id;
	}

	public UUID getOwner() {
		return owner;
	}

	public int getAmount() {
		return amount;
	}

	public double getPrice() {
		return price;
	}

	public int getCategory() {
		return category;
	}

	public int getSubCategory() {
		return subCategory;
	}

	public int getSubSubCategory() {
		return subSubCategory;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getClaimable() {
		return claimable;
	}

	public boolean hasClaimable() {
		return claimable > 0;
	}

	public void addClaimable(int claimable) {
		this.claimable += claimable;
	}

	/**
	 * @return the operations of the unit price hooks, empty when there are none
	 */
	public HashSet<Operation> getOperations() {
		return ops;
	}

	/**
	 * Writes every field under the id: the operations as a string list, the rest as numbers. An
	 * enquiry with nothing left and nothing to claim has no entry, so writing it removes it.
	 */
	public void writeToFile(EnquiryFile file) {
		final YamlFile yaml = file.getFile();
		final String path = String.valueOf(id);
		if (left == 0 && claimable == 0) {
			yaml.remove(path);
			return;
		}
		yaml.set(path + ".amount", amount);
		yaml.set(path + ".price", price);
		yaml.set(path + ".category", category);
		yaml.set(path + ".sub", subCategory);
		yaml.set(path + ".subsub", subSubCategory);
		yaml.set(path + ".left", left);
		yaml.set(path + ".claimable", claimable);
		// The operations are sorted, so the same set always gives the same list.
		yaml.set(path + ".ops", getOperationStrings());
	}

	public void deleteFromFile(EnquiryFile file) {
		// This removes the entry whatever is left or claimable.
		file.getFile().remove(String.valueOf(id));
	}

	protected List<String> getOperationStrings() {
		return ops.stream().map(Operation::toString).sorted().collect(Collectors.toList());
	}

	/**
	 * The same keys as the file holds, each a number; "ops" is the unit price after the
	 * operations.
	 */
	public HashMap<String, Number> asMap() {
		final HashMap<String, Number> map = new HashMap<>();
		map.put("amount", amount);
		map.put("price", price);
		map.put("category", category);
		map.put("sub", subCategory);
		map.put("subsub", subSubCategory);
		map.put("left", left);
		map.put("claimable", claimable);
		map.put("ops", Operation.compute(price, ops));
		return map;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + fieldsToString() + "]";
	}

	protected String fieldsToString() {
		return "id=" + id + ", owner=" + owner + ", price=" + price + ", category=" + category + "/" + subCategory
				+ "/" + subSubCategory + ", amount=" + amount + ", left=" + left + ", claimable=" + claimable + ", ops="
				+ getOperationStrings();
	}
}
