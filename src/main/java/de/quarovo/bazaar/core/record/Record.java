/*
 * Counts trading per data type for one time bucket, rolling each trade into four keys at once so
 * that any level can be read back with a single map lookup. add updates the overall, cat, cat.sub
 * and cat.sub.subsub buckets, and the typed getters all go through getVolume and getMoney with
 * zero to three path numbers. Every access to the map holds the instance lock, serialization
 * included, so a record can be written while trades are still being added.
 */
package de.quarovo.bazaar.core.record;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

/**
 * What was traded in one hour, day, month or year: volume and money per data type, overall and
 * per category, category + sub and category + sub + subsub. Money is amount * unit price.
 */
public class Record implements Serializable {

	/**
	 * The record archive stores whole Record maps with Java serialization, so changing this id
	 * makes the stored file unreadable and the archive then starts empty.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The order matters: packets carry the ordinal and the graphs view places items by it.
	 */
	public static enum RecordDataType {
		/**
		 * Counts arrays are indexed by ordinal, so reordering or inserting constants also shifts
		 * what stored arrays mean.
		 */
		BUY_INSTANTLY, SELL_INSTANTLY, BUY_ORDER, SELL_OFFER
	}

	/**
	 * The order matters: packets carry the ordinal and a graph click cycles through it.
	 */
	public static enum TimeUnit {
		HOUR, DAY, MONTH, YEAR
	}

	private static class Counts implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * There is one slot per RecordDataType ordinal, sized when the Counts is created.
		 */
		private final int[] volume = new int[RecordDataType.values().length];
		private final double[] money = new double[RecordDataType.values().length];

	}

	/**
	 * Keyed by "" (overall), "cat", "cat.sub" and "cat.sub.subsub".
	 */
	private final HashMap<String, Counts> counts = new HashMap<>();

	synchronized void add(final RecordDataType type, final int amount, final double unitPrice, final int[] cat) {
		for (int level = 0; level <= 3; level++) {
			// Arrays.copyOf takes the first level numbers: cat {2, 5, 7} gives the keys "", "2",
			// "2.5" and "2.5.7". A shorter array is padded with zeros ({2} gives "2.0"), and
			// numbers after the third are ignored.
			Counts c = counts.computeIfAbsent(key(Arrays.copyOf(cat, level)), k -> new Counts());
			c.volume[type.ordinal()] += amount;
			// amount * unitPrice is computed as a double, so 3 items at 1.5 add 4.5 to the money
			// slot.
			c.money[type.ordinal()] += amount * unitPrice;
		}
	}

	/**
	 * path holds zero to three numbers; a key that was never written, such as an item nobody
	 * traded, reads as 0 rather than null.
	 */
	synchronized int getVolume(final RecordDataType type, final int... path) {
		Counts c = counts.get(key(path));
		return c == null ? 0 : c.volume[type.ordinal()];
	}

	synchronized double getMoney(final RecordDataType type, final int... path) {
		Counts c = counts.get(key(path));
		return c == null ? 0 : c.money[type.ordinal()];
	}

	/**
	 * Joins the numbers with dots, matching the keys add builds: {} gives "" and {2, 5} gives
	 * "2.5".
	 */
	private static String key(final int[] path) {
		return Arrays.stream(path).mapToObj(String::valueOf).collect(Collectors.joining("."));
	}

	/**
	 * Records travel in packets while trades may still be added to them.
	 */
	private synchronized void writeObject(final ObjectOutputStream out) throws IOException {
		// Holding the lock here keeps add from changing counts while default serialization walks
		// it.
		out.defaultWriteObject();
	}

	/**
	 * Each getter below passes its arguments as the path, so an overload with fewer numbers reads
	 * the rolled-up total of that level.
	 */
	public int getBoughtInstantlyVolume() {
		return getVolume(RecordDataType.BUY_INSTANTLY);
	}

	public int getBoughtInstantlyVolume(int cat) {
		return getVolume(RecordDataType.BUY_INSTANTLY, cat);
	}

	public int getBoughtInstantlyVolume(int cat, int sub) {
		return getVolume(RecordDataType.BUY_INSTANTLY, cat, sub);
	}

	public int getBoughtInstantlyVolume(int cat, int sub, int subsub) {
		return getVolume(RecordDataType.BUY_INSTANTLY, cat, sub, subsub);
	}

	public double getBoughtInstantlyMoney() {
		return getMoney(RecordDataType.BUY_INSTANTLY);
	}

	public double getBoughtInstantlyMoney(int cat) {
		return getMoney(RecordDataType.BUY_INSTANTLY, cat);
	}

	public double getBoughtInstantlyMoney(int cat, int sub) {
		return getMoney(RecordDataType.BUY_INSTANTLY, cat, sub);
	}

	public double getBoughtInstantlyMoney(int cat, int sub, int subsub) {
		return getMoney(RecordDataType.BUY_INSTANTLY, cat, sub, subsub);
	}

	public int getSoldInstantlyVolume() {
		return getVolume(RecordDataType.SELL_INSTANTLY);
	}

	public int getSoldInstantlyVolume(int cat) {
		return getVolume(RecordDataType.SELL_INSTANTLY, cat);
	}

	public int getSoldInstantlyVolume(int cat, int sub) {
		return getVolume(RecordDataType.SELL_INSTANTLY, cat, sub);
	}

	public int getSoldInstantlyVolume(int cat, int sub, int subsub) {
		return getVolume(RecordDataType.SELL_INSTANTLY, cat, sub, subsub);
	}

	public double getSoldInstantlyMoney() {
		return getMoney(RecordDataType.SELL_INSTANTLY);
	}

	public double getSoldInstantlyMoney(int cat) {
		return getMoney(RecordDataType.SELL_INSTANTLY, cat);
	}

	public double getSoldInstantlyMoney(int cat, int sub) {
		return getMoney(RecordDataType.SELL_INSTANTLY, cat, sub);
	}

	public double getSoldInstantlyMoney(int cat, int sub, int subsub) {
		return getMoney(RecordDataType.SELL_INSTANTLY, cat, sub, subsub);
	}

	/**
	 * Buy-order and sell-offer counts come from the same buckets; only the ordinal that is read
	 * differs.
	 */
	public int getBuyOrdersVolume() {
		return getVolume(RecordDataType.BUY_ORDER);
	}

	public int getBuyOrdersVolume(int cat) {
		return getVolume(RecordDataType.BUY_ORDER, cat);
	}

	public int getBuyOrdersVolume(int cat, int sub) {
		return getVolume(RecordDataType.BUY_ORDER, cat, sub);
	}

	public int getBuyOrdersVolume(int cat, int sub, int subsub) {
		return getVolume(RecordDataType.BUY_ORDER, cat, sub, subsub);
	}

	public double getBuyOrdersMoney() {
		return getMoney(RecordDataType.BUY_ORDER);
	}

	public double getBuyOrdersMoney(int cat) {
		return getMoney(RecordDataType.BUY_ORDER, cat);
	}

	public double getBuyOrdersMoney(int cat, int sub) {
		return getMoney(RecordDataType.BUY_ORDER, cat, sub);
	}

	public double getBuyOrdersMoney(int cat, int sub, int subsub) {
		return getMoney(RecordDataType.BUY_ORDER, cat, sub, subsub);
	}

	public int getSellOffersVolume() {
		return getVolume(RecordDataType.SELL_OFFER);
	}

	public int getSellOffersVolume(int cat) {
		return getVolume(RecordDataType.SELL_OFFER, cat);
	}

	public int getSellOffersVolume(int cat, int sub) {
		return getVolume(RecordDataType.SELL_OFFER, cat, sub);
	}

	public int getSellOffersVolume(int cat, int sub, int subsub) {
		return getVolume(RecordDataType.SELL_OFFER, cat, sub, subsub);
	}

	public double getSellOffersMoney() {
		return getMoney(RecordDataType.SELL_OFFER);
	}

	public double getSellOffersMoney(int cat) {
		return getMoney(RecordDataType.SELL_OFFER, cat);
	}

	public double getSellOffersMoney(int cat, int sub) {
		return getMoney(RecordDataType.SELL_OFFER, cat, sub);
	}

	public double getSellOffersMoney(int cat, int sub, int subsub) {
		return getMoney(RecordDataType.SELL_OFFER, cat, sub, subsub);
	}

}
