/*
 * Carries one named bazaar query or action, with its parameters, to a handler and carries the
 * result back in the same object. The sender picks a Computable and fills fields through chained
 * setters. The receiver calls compute with an ICoreDAO, which decodes the stored byte back to a
 * Computable, runs its function against this packet's getters and stores the return value in t.
 * Fields are kept in compact forms: the UUID as two longs, enums as bytes or ordinals, and
 * categories and dates as int arrays. Getters rebuild the typed values from these forms.
 */
package de.quarovo.bazaar.sockets.packets.computable;

import de.quarovo.bazaar.core.DefaultCategory;
import de.quarovo.bazaar.core.Enquiry;
import de.quarovo.bazaar.core.dao.ICoreDAO;
import de.quarovo.bazaar.core.record.Record;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.bazaar.sockets.packets.BazaarPacket;
import de.quarovo.misc.ReflectionUtils;
import de.quarovo.sockets.packet.Packet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * T is the type of the result stored by compute or set and returned by get.
 */
public class BazaarComputablePacket<T extends Serializable> extends BazaarPacket {

	/**
	 * Read together with UNIT, this means ten seconds.
	 */
	public final static int TIMEOUT = 10;

	/**
	 * Each constant wraps a function that reads the fields it needs from the packet and calls one
	 * DAO method. A constant's wire code is its declaration position, so inserting or reordering
	 * constants changes the code of every constant after it. Both ends must use the same order.
	 */
	public static enum Computable {
		/**
		 * Needs setEnquiryType and setCat first; getCat and the other category getters throw
		 * NullPointerException when cat was never set.
		 */
		GET_HIGHEST_ENQUIRY((coreDAO, packet) -> coreDAO.getHighestEnquiry(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		GET_LOWEST_ENQUIRY((coreDAO, packet) -> coreDAO.getLowestEnquiry(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		/**
		 * Looks up one enquiry by owner UUID, enquiry id and enquiry type.
		 */
		GET_SPECIFIC_ENQUIRY((coreDAO, packet) -> coreDAO.getEnquiryAsMap(packet.getUUID(), packet.getId(), packet.getEnquiryType())),

		GET_HIGHEST_ENQUIRIES((coreDAO, packet) -> coreDAO.getHighestEnquiries(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		GET_LOWEST_ENQUIRIES((coreDAO, packet) -> coreDAO.getLowestEnquiries(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),

		GET_ENQUIRIES_FOR((coreDAO, packet) -> coreDAO.getEnquiriesAsMap(packet.getUUID(), packet.getEnquiryType())),

		/**
		 * Reads no packet fields, so a bare packet with only this Computable is enough.
		 */
		GET_TAX((coreDAO, packet) -> coreDAO.getTax()),

		GET_HIGHEST_ENQUIRY_PRICE(
				(coreDAO, packet) -> coreDAO.getHighestEnquiryPrice(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		GET_HIGHEST_ENQUIRY_PRICE_OR_DEFAULT((coreDAO, packet) -> coreDAO.getHighestEnquiryPriceOrDefault(packet.getEnquiryType(), packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		GET_LOWEST_ENQUIRY_PRICE((coreDAO, packet) -> coreDAO.getLowestEnquiryPrice(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		GET_LOWEST_ENQUIRY_PRICE_OR_DEFAULT((coreDAO,
				packet) -> coreDAO.getLowestEnquiryPriceOrDefault(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),

		GET_ALL_CLAIMABLE_COINS_FOR((coreDAO, packet) -> coreDAO.getClaimableCoins(packet.getUUID())),
		GET_ALL_CLAIMABLE_ITEMS_FOR((coreDAO, packet) -> coreDAO.getClaimableItems(packet.getUUID())),
		GET_EXACT_CLAIMABLE_FOR((coreDAO, packet) -> coreDAO.getClaimable(packet.getUUID(), packet.getId(), packet.getEnquiryType())),
		GET_LEFT((coreDAO, packet) -> coreDAO.getLeft(packet.getUUID(), packet.getId(), packet.getEnquiryType())),
		
		GET_ALL_REMNANTS_FOR((coreDAO, packet) -> coreDAO.getRemnants(packet.getUUID())),
		GET_EXACT_REMNANTS_FOR((coreDAO, packet) -> coreDAO.getRemnants(packet.getUUID(), packet.getId())),

		/**
		 * The amount field is reused as k, the rank being asked for.
		 */
		GET_KTH_LARGEST_ENQUIRY(
				(coreDAO, packet) -> coreDAO.getKthLargestEnquiry(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat(), packet.getAmount())),
		GET_KTH_SMALLEST_ENQUIRY(
				(coreDAO, packet) -> coreDAO.getKthSmallestEnquiry(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat(), packet.getAmount())),

		SUM_ENQUIRIES((coreDAO, packet) -> coreDAO.sumEnquiries(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		COUNT_ENQUIRIES((coreDAO, packet) -> coreDAO.countEnquiries(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),

		LAZY_SUM_ENQUIRIES((coreDAO, packet) -> coreDAO.lazySumEnquiries(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		LAZY_COUNT_ENQUIRIES((coreDAO, packet) -> coreDAO.lazyCountEnquiries(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),

		COUNT_ENQUIRIES_FOR((coreDAO, packet) -> coreDAO.countEnquiries(packet.getUUID())),

		EXIST_ENQUIRIES((coreDAO, packet) -> coreDAO.existEnquiries(packet.getEnquiryType(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),

		/**
		 * Actions that change orders go through transactionDAO rather than the core DAO itself.
		 */
		CAN_CREATE_ENQUIRY((coreDAO, packet) -> coreDAO.transactionDAO().canCreateEnquiry(packet.getUUID())),
		CREATE_BUY_ORDER((coreDAO, packet) -> coreDAO.transactionDAO().createBuyOrder(packet.getUUID(), packet.getAmount(), packet.getPrice(), packet.getCat(), packet.getSubCat(),
				packet.getSubSubCat())),
		/**
		 * getOps returns null when setOps was never called, so the WITH_OPS variants then pass
		 * null.
		 */
		CREATE_BUY_ORDER_WITH_OPS(
				(coreDAO, packet) -> coreDAO.transactionDAO().createBuyOrder(packet.getUUID(), packet.getAmount(), packet.getPrice(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat(),
						packet.getOps())),
		CREATE_SELL_OFFER((coreDAO, packet) -> coreDAO.transactionDAO().createSellOffer(packet.getUUID(), packet.getAmount(), packet.getPrice(), packet.getCat(), packet.getSubCat(),
				packet.getSubSubCat())),
		CREATE_SELL_OFFER_WITH_OPS(
				(coreDAO, packet) -> coreDAO.transactionDAO().createSellOffer(packet.getUUID(), packet.getAmount(), packet.getPrice(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat(),
						packet.getOps())),
		SELL_INSTANTLY((coreDAO, packet) -> coreDAO.transactionDAO().sellInstantly(packet.getUUID(), packet.getAmount(), packet.getPrice(), packet.getCat(), packet.getSubCat(),
				packet.getSubSubCat())),
		BUY_INSTANTLY((coreDAO, packet) -> coreDAO.transactionDAO().buyInstantly(packet.getUUID(), packet.getAmount(), packet.getPrice(), packet.getCat(), packet.getSubCat(),
				packet.getSubSubCat())),

		/**
		 * Besides owner, id and type, the cancel call also takes price and the full category
		 * triple.
		 */
		CANCEL_ENQUIRY((coreDAO,
				packet) -> coreDAO.transactionDAO().cancelEnquiry(packet.getUUID(), packet.getId(), packet.getEnquiryType(), packet.getPrice(), packet.getCat(), packet.getSubCat(),
						packet.getSubSubCat())),

		COLLECT_ENQUIRY((coreDAO, packet) -> coreDAO.transactionDAO().collectEnquiry(packet.getUUID(), packet.getId(), packet.getEnquiryType(), packet.getAmount())),
		COLLECT_REMNANTS((coreDAO, packet) -> coreDAO.transactionDAO().collectRemnants(packet.getUUID(), packet.getId())),

		/**
		 * The top counts arrive as empty Optionals when they were left at zero or set to zero or
		 * less.
		 */
		GET_PLACEHOLDERS((coreDAO,
				packet) -> coreDAO.placeholderDAO().getPlaceholders(packet.getCat(), packet.getSubCat(), packet.getSubSubCat(), packet.getTopSellOffers(), packet.getTopBuyOrders())),
				
		GET_MANAGE_ENQUIRIES_PLACEHOLDER((coreDAO,
				packet) -> coreDAO.placeholderDAO().getManageEnquiriesPlaceholder(packet.getUUID())),
				
		GET_MANAGE_ENQUIRIES_PLACEHOLDER_MAIN((coreDAO,
				packet) -> coreDAO.placeholderDAO().getManageEnquiriesPlaceholderMain(packet.getUUID())),
		
		GET_BUY_INSTANTLY_PLACEHOLDER((coreDAO,
				packet) -> coreDAO.placeholderDAO().getBuyInstantlyPlaceholder(packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
		
		GET_CREATE_BUY_ORDER_PLACEHOLDER((coreDAO,
				packet) -> coreDAO.placeholderDAO().getCreateBuyOrderPlaceholder(packet.getAmount(), packet.getCat(), packet.getSubCat(), packet.getSubSubCat())),
				
		GET_CANCEL_ENQUIRIES_PLACEHOLDER((coreDAO,
				packet) -> coreDAO.placeholderDAO().getCancelEnquiriesPlaceholder(packet.getUUID(), packet.getId(), packet.getEnquiryType())),

		/**
		 * Builds a map keyed 1 to maxSubCategories, passing -1 as sub-subcategory and no top
		 * counts. For example, a maximum of 3 gives keys 1, 2 and 3, each holding that
		 * subcategory's placeholders.
		 */
		GET_ALL_SUB_PLACEHOLDERS((coreDAO, packet) -> {
			HashMap<Integer, HashMap<String, String>> map = new HashMap<>();
			for (int i = 0; i < DefaultCategory.maxSubCategories(); i++)
				map.put(i + 1, coreDAO.placeholderDAO().getPlaceholders(packet.getCat(), i + 1, -1, Optional.empty(), Optional.empty()));
			return map;
		}),

		/**
		 * Same as above, one level deeper: the given subcategory is kept fixed and keys run 1 to
		 * maxSubSubCategories.
		 */
		GET_ALL_SUBSUB_PLACEHOLDERS((coreDAO, packet) -> {
			HashMap<Integer, HashMap<String, String>> map = new HashMap<>();
			for (int i = 0; i < DefaultCategory.maxSubSubCategories(); i++)
				map.put(i + 1, coreDAO.placeholderDAO().getPlaceholders(packet.getCat(), packet.getSubCat(), i + 1, Optional.empty(), Optional.empty()));
			return map;
		}),

		/**
		 * The date getters index into the array from setDate, so setDate must be called before any
		 * record or statistics query.
		 */
		GET_YEARLY_RECORD((coreDAO, packet) -> coreDAO.statisticsDAO().getRecord(packet.getYear())),
		GET_MONTHLY_RECORD((coreDAO, packet) -> coreDAO.statisticsDAO().getRecord(packet.getYear(), packet.getMonth())),
		GET_DAILY_RECORD((coreDAO, packet) -> coreDAO.statisticsDAO().getRecord(packet.getYear(), packet.getMonth(), packet.getDay())),
		/**
		 * The hourly lookup always passes false as its last argument.
		 */
		GET_HOURLY_RECORD((coreDAO, packet) -> coreDAO.statisticsDAO().getRecord(packet.getYear(), packet.getMonth(), packet.getDay(), packet.getHour(), false)),

		/**
		 * Reads fields directly instead of through getters, so the whole cat array is passed and
		 * may be null if setCat was skipped.
		 */
		ADD_RECORD((coreDAO, packet) -> coreDAO.statisticsDAO().addRecord(packet.getRecordDataType(), packet.amount, packet.price, packet.cat)),
		/**
		 * Passes the id field as an extra argument along with false.
		 */
		ADD_RECORD_AT((coreDAO, packet) -> coreDAO.statisticsDAO().addRecord(packet.getRecordDataType(), packet.amount, packet.price, packet.cat, packet.id, false)),

		/**
		 * The hour slot of the date array is reused here as a count of hours. The next three
		 * constants reuse the day, month and year slots the same way.
		 */
		GET_RECORDS_OF_LAST_HOURS((coreDAO, packet) -> coreDAO.statisticsDAO().getRecordsOfLastHours(packet.getHour())),
		GET_RECORDS_OF_LAST_DAYS((coreDAO, packet) -> coreDAO.statisticsDAO().getRecordsOfLastDays(packet.getDay())),
		GET_RECORDS_OF_LAST_MONTHS((coreDAO, packet) -> coreDAO.statisticsDAO().getRecordsOfLastMonths(packet.getMonth())),
		GET_RECORDS_OF_LAST_YEARS((coreDAO, packet) -> coreDAO.statisticsDAO().getRecordsOfLastYears(packet.getYear())),

		/**
		 * Statistics take a date-slot count, the record data type, the bool flag, the amount field
		 * and the category triple.
		 */
		GET_STATISTICS_OF_LAST_HOURS((coreDAO, packet) -> coreDAO.statisticsDAO().getStatisticsOfLastHours(packet.getHour(), packet.getRecordDataType(), packet.bool, packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		GET_STATISTICS_OF_LAST_DAYS((coreDAO, packet) -> coreDAO.statisticsDAO().getStatisticsOfLastDays(packet.getDay(), packet.getRecordDataType(), packet.bool, packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		GET_STATISTICS_OF_LAST_MONTHS((coreDAO, packet) -> coreDAO.statisticsDAO().getStatisticsOfLastMonths(packet.getMonth(), packet.getRecordDataType(), packet.bool, packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		GET_STATISTICS_OF_LAST_YEARS((coreDAO, packet) -> coreDAO.statisticsDAO().getStatisticsOfLastYears(packet.getYear(), packet.getRecordDataType(), packet.bool, packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		
		/**
		 * The instant-trade totals take the record time unit together with amount as the length of
		 * the window.
		 */
		GET_BOUGHT_INSTANTLY_MONEY_OF_LAST((coreDAO, packet) -> coreDAO.statisticsDAO().getBoughtInstantlyMoneyOfLast(packet.getTimeUnit(), packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		
		GET_SOLD_INSTANTLY_MONEY_OF_LAST((coreDAO, packet) -> coreDAO.statisticsDAO().getSoldInstantlyMoneyOfLast(packet.getTimeUnit(), packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		
		GET_BOUGHT_INSTANTLY_VOLUME_OF_LAST((coreDAO, packet) -> coreDAO.statisticsDAO().getBoughtInstantlyVolumeOfLast(packet.getTimeUnit(), packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat())),
		
		GET_SOLD_INSTANTLY_VOLUME_OF_LAST((coreDAO, packet) -> coreDAO.statisticsDAO().getSoldInstantlyVolumeOfLast(packet.getTimeUnit(), packet.amount, packet.getCat(),
				packet.getSubCat(), packet.getSubSubCat()))
		;

		BiFunction<ICoreDAO, BazaarComputablePacket<?>, Serializable> fun;
		/**
		 * Set only in the static block below, where it equals the constant's ordinal.
		 */
		byte byteValue;

		private Computable(BiFunction<ICoreDAO, BazaarComputablePacket<?>, Serializable> fun) {
			this.fun = fun;
		}

		public byte asByte() {
			return byteValue;
		}

		/**
		 * The cast is unchecked. If the function's actual result type does not match T, the
		 * ClassCastException appears where the caller uses the value, not here.
		 */
		@SuppressWarnings("unchecked")
		<T extends Serializable> T compute(ICoreDAO coreDAO, BazaarComputablePacket<T> packet) {
			return (T) fun.apply(coreDAO, packet);
		}

		private static final Map<Byte, Computable> asBytes = new HashMap<>();
		static {
			// Codes are handed out in declaration order starting at 0 and stored both on each
			// constant and in the lookup map.
			byte next = 0;
			for (Computable computable : Computable.values())
				asBytes.put(computable.byteValue = next++, computable);
		}

		/**
		 * Returns null for a byte with no constant, and compute would then fail with
		 * NullPointerException.
		 */
		public static Computable fromByte(byte value) {
			return asBytes.get(value);
		}

	}

	public static final TimeUnit UNIT = TimeUnit.SECONDS;
	private static final long serialVersionUID = -6070321644198980126L;

	/**
	 * id and amount default to 0 when never set, and that 0 is what the DAO calls receive.
	 */
	protected long id;
	/**
	 * Holds the most and least significant bits of a UUID; it stays null until setUUID is called.
	 */
	protected long[] uuid;
	/**
	 * Holds year, month, day and hour in that order.
	 */
	protected int[] date;
	/**
	 * Holds the code from EnquiryType.asByte, which is decoded again with fromByte.
	 */
	protected byte etype;
	/**
	 * This and timeUnit hold enum ordinals, so both default to the first constant of their enum.
	 */
	protected byte recordDataType;
	protected byte timeUnit;
	protected int[] cat;
	/**
	 * Holds the result of compute, or a value given through set.
	 */
	protected T t;
	protected int amount;
	/**
	 * Holds the Computable's byte code, decoded again by getComputable.
	 */
	protected byte ctype;
	protected boolean bool;
	protected double price;

	protected int topSellOffers;
	protected int topBuyOrders;

	/**
	 * Operations are held as their string forms and rebuilt on read.
	 */
	protected HashSet<String> ops;
	/**
	 * Creation time in milliseconds, taken when the object is built.
	 */
	protected final long instantiated = System.currentTimeMillis();

	/**
	 * Uses packet id 1100 and records the chosen Computable's code.
	 */
	public BazaarComputablePacket(Computable computable) {
		super((short) 1100);
		this.ctype = computable.asByte();
	}

	public int hashCode() {
		// Combines enquiry type, category contents, computable, bool, price and the top counts.
		// Id, UUID, date, amount and result do not affect the hash.
		return Objects.hash(etype, Arrays.hashCode(cat), ctype, bool, price, topSellOffers, topBuyOrders);
	}

	public long getInstantiated() {
		return instantiated;
	}

	public BazaarComputablePacket<T> setOps(HashSet<Operation> ops) {
		// Converts each Operation to a string. getOps turns them back with Operation.fromString,
		// so both conversions must match.
		this.ops = ops.stream().map(Operation::toString).collect(Collectors.toCollection(HashSet::new));
		return this;
	}

	public HashSet<Operation> getOps() {
		if (ops == null)
			return null;
		return ops.stream().map(Operation::fromString).collect(Collectors.toCollection(HashSet::new));
	}

	public BazaarComputablePacket<T> setUUID(UUID id) {
		// A UUID is stored as its two 64-bit halves; getUUID joins them again.
		this.uuid = new long[] { id.getMostSignificantBits(), id.getLeastSignificantBits() };
		return this;
	}

	public BazaarComputablePacket<T> setDate(int year, int month, int day, int hour) {
		this.date = new int[] { year, month, day, hour };
		return this;
	}

	public Record.RecordDataType getRecordDataType() {
		// Indexes values() with the stored byte, so an unset field yields the first constant.
		return Record.RecordDataType.values()[recordDataType];
	}

	public BazaarComputablePacket<T> setRecordDataType(Record.RecordDataType dataType) {
		this.recordDataType = (byte) dataType.ordinal();
		return this;
	}

	public Record.TimeUnit getTimeUnit() {
		return Record.TimeUnit.values()[timeUnit];
	}

	public BazaarComputablePacket<T> setTimeUnit(Record.TimeUnit unit) {
		this.timeUnit = (byte) unit.ordinal();
		return this;
	}

	public int getYear() {
		// Each date getter throws NullPointerException if setDate was not called.
		return date[0];
	}

	public int getMonth() {
		return date[1];
	}

	public int getDay() {
		return date[2];
	}

	public int getHour() {
		return date[3];
	}

	@SuppressWarnings("unchecked")
	public BazaarComputablePacket<T> set(Object t) {
		this.t = (T) t;
		return this;
	}

	public T get() {
		return t;
	}

	public long getId() {
		return id;
	}

	public int getAmount() {
		return amount;
	}

	public BazaarComputablePacket<T> setTopSellOffers(Optional<Integer> sellOffers) {
		// An empty Optional is stored as 0. The getters turn any value of 0 or less back into
		// empty, so Optional.of(5) returns 5 but Optional.of(-2) returns empty.
		this.topSellOffers = sellOffers.orElse(0);
		return this;
	}

	public BazaarComputablePacket<T> setTopBuyOrders(Optional<Integer> buyOrders) {
		this.topBuyOrders = buyOrders.orElse(0);
		return this;
	}

	public Optional<Integer> getTopBuyOrders() {
		return Optional.ofNullable(topBuyOrders <= 0 ? null : topBuyOrders);
	}

	public Optional<Integer> getTopSellOffers() {
		return Optional.ofNullable(topSellOffers <= 0 ? null : topSellOffers);
	}

	public BazaarComputablePacket<T> setAmount(int amount) {
		this.amount = amount;
		return this;
	}

	public BazaarComputablePacket<T> setBool(boolean value) {
		this.bool = value;
		return this;
	}

	public BazaarComputablePacket<T> setEnquiryType(Enquiry.EnquiryType type) {
		this.etype = type.asByte();
		return this;
	}

	public UUID getUUID() {
		// Throws NullPointerException when no UUID was set; hasUUID can be checked first.
		return new UUID(uuid[0], uuid[1]);
	}

	public BazaarComputablePacket<T> setId(long id) {
		this.id = id;
		return this;
	}

	/**
	 * 
	 * @param category    starts at 1
	 * @param subCategory starts at 1
	 */
	public BazaarComputablePacket<T> setCat(int category, int subCategory, int subSubCategory) {
		// Stored in the order category, subcategory, sub-subcategory; getCat, getSubCat and
		// getSubSubCat read indexes 0, 1 and 2.
		this.cat = new int[] { category, subCategory, subSubCategory };
		return this;
	}

	public boolean hasUUID() {
		return uuid != null;
	}

	public int getCat() {
		return cat[0];
	}

	public int getSubCat() {
		return cat[1];
	}

	public int getSubSubCat() {
		return cat[2];
	}

	public Enquiry.EnquiryType getEnquiryType() {
		return Enquiry.EnquiryType.fromByte(etype);
	}

	public BazaarComputablePacket<T> compute(ICoreDAO coreDAO) {
		// The result replaces t and the same packet is returned, so it can be sent back as the
		// response.
		this.t = getComputable().compute(coreDAO, this);
		return this;
	}

	@Override
	public Packet getPacket() {
		Packet p = super.getPacket();
		// Marks the packet as not targeting a client and as expecting a response.
		p.isClientTarget(false);
		p.setAwaitResponse(true);
		return p;
	}

	public void setComputable(Computable computable) {
		this.ctype = computable.asByte();
	}

	public Computable getComputable() {
		return Computable.fromByte(ctype);
	}

	public String toString() {
		// Builds the text by reflection over this object's fields.
		return ReflectionUtils.toString(this, true);
	}

	public double getPrice() {
		return price;
	}

	public BazaarComputablePacket<T> setPrice(double price) {
		this.price = price;
		return this;
	}

}
