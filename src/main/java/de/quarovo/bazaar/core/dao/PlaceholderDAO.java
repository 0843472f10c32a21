/*
 * Builds the placeholder-to-text maps that fill market menu templates from prices, counts and
 * enquiries queried through ICoreDAO. getPlaceholders collects content and total counts for buy
 * orders and sell offers. It then takes lowest and highest prices at the depth the category path
 * reaches, and at the deepest level adds ranked top lists drawn from line templates held by
 * Bazaar. Other methods build maps for claim counts, instant buying, cancelling and three
 * buy-order price suggestions, and the public methods create new maps on each call.
 */
package de.quarovo.bazaar.core.dao;

import static de.quarovo.bazaar.Bazaar.round;
import static de.quarovo.bazaar.core.Enquiry.EnquiryType.BUY_ORDER;
import static de.quarovo.bazaar.core.Enquiry.EnquiryType.SELL_OFFER;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.gui.InventoryObjects;
import de.quarovo.datastructures.tuples.Duplet;
import de.quarovo.datastructures.tuples.Triplet;
import de.quarovo.datastructures.tuples.Tuple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class PlaceholderDAO implements IPlaceholderDAO {

	/**
	 * Supplies the response object whose top-list line templates getKthLargestBuyOrder and
	 * getKthSmallestSellOffer return.
	 */
	private final Bazaar pl;
	/**
	 * Source of every price, count and enquiry value written into the maps.
	 */
	private final ICoreDAO coreDAO;

	public PlaceholderDAO(ICoreDAO coreDAO, Bazaar pl) {
		this.pl = pl;
		this.coreDAO = coreDAO;
	}

	/**
	 * Text used wherever a price query returns exactly 0.
	 */
	public String getNotAvailable() {
		return InventoryObjects.NOT_AVAILABLE.asString();
	}

	/**
	 * Line template for one ranked buy order; its %unit_price%, %sum% and %count% markers are
	 * replaced once per rank.
	 */
	public String getKthLargestBuyOrder() {
		return pl.getResponse().KTH_LARGEST_BUY_ORDER;
	}

	public String getKthSmallestSellOffer() {
		return pl.getResponse().KTH_SMALLEST_SELL_OFFER;
	}

	/**
	 * Template for the spread line; the three-argument getSpread fills its %spread%,
	 * %offers_price_lowest% and %orders_price_highest% markers.
	 */
	public String getSpread() {
		return InventoryObjects.SPREAD.asString();
	}

	@Override
	public HashMap<String, String> getSubSubPlaceholders(UUID player, int cat, int sub, int subsub, int invContent,
			Optional<Integer> topOrders, Optional<Integer> topOffers) {
		// The offer count is passed before the order count to match the parameter order of
		// getPlaceholders.
		HashMap<String, String> placeholder = getPlaceholders(cat, sub, subsub, topOffers, topOrders);

		placeholder.put("%inventory_content%", String.valueOf(invContent));

		return placeholder;
	}

	/**
	 * The depth of the category path picks the price query: a cat of 0 or less means the whole
	 * market, and each further level counts only while the earlier ones are positive. For example,
	 * (3, 0, 7) stops at category 3 and ignores the 7, since sub is checked before subsub.
	 */
	@Override
	public HashMap<String, String> getPlaceholders(int cat, int sub, int subsub, Optional<Integer> topSellOffers,
			Optional<Integer> topBuyOrders) {
		HashMap<String, String> placeholder = new HashMap<String, String>();

		getTreeInfos(placeholder, "orders", cat, sub, subsub, BUY_ORDER);
		getTreeInfos(placeholder, "offers", cat, sub, subsub, SELL_OFFER);

		double sellOfferLowest = 0, sellOfferHighest = 0, buyOrderLowest = 0, buyOrderHighest = 0;

		if (cat <= 0) {
			sellOfferLowest = coreDAO.getLowestEnquiryPrice(SELL_OFFER);
			sellOfferHighest = coreDAO.getHighestEnquiryPrice(SELL_OFFER);
			buyOrderLowest = coreDAO.getLowestEnquiryPrice(BUY_ORDER);
			buyOrderHighest = coreDAO.getHighestEnquiryPrice(BUY_ORDER);
		} else if (sub <= 0) {
			sellOfferLowest = coreDAO.getLowestEnquiryPrice(SELL_OFFER, cat);
			sellOfferHighest = coreDAO.getHighestEnquiryPrice(SELL_OFFER, cat);
			buyOrderLowest = coreDAO.getLowestEnquiryPrice(BUY_ORDER, cat);
			buyOrderHighest = coreDAO.getHighestEnquiryPrice(BUY_ORDER, cat);
		} else if (subsub <= 0) {
			sellOfferLowest = coreDAO.getLowestEnquiryPrice(SELL_OFFER, cat, sub);
			sellOfferHighest = coreDAO.getHighestEnquiryPrice(SELL_OFFER, cat, sub);
			buyOrderLowest = coreDAO.getLowestEnquiryPrice(BUY_ORDER, cat, sub);
			buyOrderHighest = coreDAO.getHighestEnquiryPrice(BUY_ORDER, cat, sub);
		} else {
			sellOfferLowest = coreDAO.getLowestEnquiryPrice(SELL_OFFER, cat, sub, subsub);
			sellOfferHighest = coreDAO.getHighestEnquiryPrice(SELL_OFFER, cat, sub, subsub);
			buyOrderLowest = coreDAO.getLowestEnquiryPrice(BUY_ORDER, cat, sub, subsub);
			buyOrderHighest = coreDAO.getHighestEnquiryPrice(BUY_ORDER, cat, sub, subsub);

			// Top lists are only produced for a full item path; at shallower levels the
			// %top_orders_N% and %top_offers_N% keys are absent from the map.
			if (topBuyOrders.isPresent())
				getTopBuyOrders(placeholder, topBuyOrders.get(), cat, sub, subsub);
			if (topSellOffers.isPresent())
				getTopSellOffers(placeholder, topSellOffers.get(), cat, sub, subsub);
		}

		// A price of exactly 0 is shown as the not-available text rather than as 0.0.
		placeholder.put("%offers_price_lowest%",
				sellOfferLowest == 0 ? getNotAvailable() : String.valueOf(sellOfferLowest));
		placeholder.put("%offers_price_highest%",
				sellOfferHighest == 0 ? getNotAvailable() : String.valueOf(sellOfferHighest));
		placeholder.put("%orders_price_lowest%",
				buyOrderLowest == 0 ? getNotAvailable() : String.valueOf(buyOrderLowest));
		placeholder.put("%orders_price_highest%",
				buyOrderHighest == 0 ? getNotAvailable() : String.valueOf(buyOrderHighest));

		// The stack keys price 64 units; for example, a lowest offer of 1.25 gives round(80.0).
		placeholder.put("%offers_price_lowest_stack%",
				sellOfferLowest == 0 ? getNotAvailable() : String.valueOf(round(sellOfferLowest * 64)));
		placeholder.put("%offers_price_highest_stack%",
				sellOfferHighest == 0 ? getNotAvailable() : String.valueOf(round(sellOfferHighest * 64)));
		placeholder.put("%orders_price_lowest_stack%",
				buyOrderLowest == 0 ? getNotAvailable() : String.valueOf(round(buyOrderLowest * 64)));
		placeholder.put("%orders_price_highest_stack%",
				buyOrderHighest == 0 ? getNotAvailable() : String.valueOf(round(buyOrderHighest * 64)));

		return placeholder;
	}

	/**
	 * Returns sell offers first and buy orders second, each keyed by the string form of the core
	 * map's keys. The merge function throws IllegalStateException if two keys turn into the same
	 * string.
	 */
	@Override
	public Duplet<HashMap<String, HashMap<String, Number>>, HashMap<String, HashMap<String, Number>>> getManageEnquiriesPlaceholder(
			UUID id) {
		return Tuple
				.of(coreDAO.getEnquiriesAsMap(id, SELL_OFFER).entrySet().stream()
						.collect(Collectors.toMap(k -> String.valueOf(k.getKey()), Map.Entry::getValue,
								(a, b) -> {
									throw new IllegalStateException("duplicate entries");
								}, () -> new HashMap<String, HashMap<String, Number>>())),
						coreDAO.getEnquiriesAsMap(id, BUY_ORDER).entrySet().stream()
								.collect(Collectors.toMap(k -> String.valueOf(k.getKey()), Map.Entry::getValue,
										(a, b) -> {
											throw new IllegalStateException("duplicate entries");
										}, () -> new HashMap<String, HashMap<String, Number>>())));
	}

	@Override
	public HashMap<String, String> getManageEnquiriesPlaceholderMain(UUID id) {
		HashMap<String, String> placeholder = new HashMap<String, String>();

		placeholder.put("%enquiries%", String.valueOf(coreDAO.countEnquiries(id)));
		placeholder.put("%coins_to_claim%", String.valueOf(coreDAO.getClaimableCoins(id)));
		placeholder.put("%items_to_claim%", String.valueOf(coreDAO.getClaimableItems(id)));
		placeholder.put("%remnants%", String.valueOf(coreDAO.getRemnants(id)));

		return placeholder;
	}

	/**
	 * Unlike getPlaceholders, a zero price is not replaced here, and %price_total% is the lowest
	 * offer times 64 without rounding; for example, 1.5 gives 96.0.
	 */
	@Override
	public HashMap<String, String> getBuyInstantlyPlaceholder(int cat, int sub, int subsub) {
		HashMap<String, String> placeholders = new HashMap<String, String>();
		double sellOfferLowest = coreDAO.getLowestEnquiryPrice(SELL_OFFER, cat, sub, subsub);
		placeholders.put("%offers_price_lowest%", String.valueOf(sellOfferLowest));
		placeholders.put("%price_total%", String.valueOf(sellOfferLowest * 64));
		return placeholders;
	}

	/**
	 * Copies the enquiry's fields with each value turned into its String.valueOf form; keys are
	 * kept as they are.
	 */
	@Override
	public HashMap<String, String> getCancelEnquiriesPlaceholder(UUID player, long id, EnquiryType type) {
		return coreDAO.getEnquiryAsMap(player, id, type).entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue()),
						(a, b) -> {
							throw new IllegalStateException("duplicate entries");
						}, () -> new HashMap<String, String>()));
	}

	/**
	 * Builds three suggestions that share %ordering%. A copies the highest buy order, B outbids it
	 * by 0.1 per unit, and C adds 5 percent of the spread between lowest offer and highest order.
	 * Example: order 10.0 and offer 12.0 give a spread of 2.0, so C's unit price is round(10.0 +
	 * 0.1), and 100 units total round of about 1010.
	 */
	@Override
	public Triplet<HashMap<String, String>, HashMap<String, String>, HashMap<String, String>> getCreateBuyOrderPlaceholder(
			int amount, int cat, int sub, int subsub) {
		HashMap<String, String> placeholderA = new HashMap<String, String>();

		// The OrDefault queries are used here, so the values are whatever those queries give when
		// no enquiry exists, never the not-available text.
		double highest_buy_order = coreDAO.getHighestEnquiryPriceOrDefault(BUY_ORDER, cat, sub, subsub),
				lowest_sell_offer = coreDAO.getLowestEnquiryPriceOrDefault(SELL_OFFER, cat, sub, subsub);

		placeholderA.put("%ordering%", String.valueOf(amount));
		placeholderA.put("%unit_price%", String.valueOf(round(highest_buy_order)));
		placeholderA.put("%price_total%", String.valueOf(round(highest_buy_order * amount)));

		HashMap<String, String> placeholderB = new HashMap<String, String>();

		placeholderB.put("%ordering%", String.valueOf(amount));
		placeholderB.put("%unit_price%", String.valueOf(round(highest_buy_order + 0.1)));
		placeholderB.put("%price_total%", String.valueOf(round((highest_buy_order + 0.1) * amount)));

		HashMap<String, String> placeholderC = new HashMap<String, String>();
		placeholderC.put("%ordering%", String.valueOf(amount));
		Duplet<Double, String> spread = getSpread(lowest_sell_offer, highest_buy_order, 5);
		placeholderC.put("%unit_price%", String.valueOf(round(highest_buy_order + spread.getFirst())));
		placeholderC.put("%price_total%", String.valueOf(round((highest_buy_order + spread.getFirst()) * amount)));
		placeholderC.put("%offers_price_lowest%", String.valueOf(round(lowest_sell_offer)));
		placeholderC.put("%orders_price_highest%", String.valueOf(round(highest_buy_order)));
		placeholderC.put("%spread%", spread.getSecond());

		return Tuple.of(placeholderA, placeholderB, placeholderC);
	}

	/**
	 * Returns the given percentage of the rounded spread together with the filled spread template.
	 * Dividing by 100. keeps the division in floating point, so a percentage of 5 yields 0.05
	 * rather than integer 0. The template shows the raw prices but the rounded spread.
	 */
	protected final Duplet<Double, String> getSpread(double minSellOfferPrice, double maxBuyOrderPrice, int percentage) {
		StringBuilder builder = new StringBuilder();

		double spread = round(minSellOfferPrice - maxBuyOrderPrice);

		builder.append(getSpread().replace("%spread%", String.valueOf(spread))
				.replace("%offers_price_lowest%", String.valueOf(minSellOfferPrice))
				.replace("%orders_price_highest%", String.valueOf(maxBuyOrderPrice)));

		return Tuple.of(spread * (percentage / 100.), builder.toString());
	}

	/**
	 * Renders ranks 1 to cnt of the largest buy orders for this item, one template line each, and
	 * stops at the first missing rank, so fewer than cnt lines may appear. The result goes under
	 * %top_orders_<cnt>% in the given map; if cnt is 0 or no rank exists, the value is an empty
	 * string.
	 */
	protected final Map<String, String> getTopBuyOrders(Map<String, String> placeholder, final int cnt, int cat, int sub,
			int subsub) {
		StringBuilder builder = new StringBuilder();

		for (int i = 1; i <= cnt; i++) {
			Triplet<Double, Integer, Integer> kthLargest = coreDAO.getKthLargestEnquiry(BUY_ORDER, cat, sub, subsub, i);

			// A null ends the loop, so later ranks are not queried. Otherwise the first element
			// fills %unit_price%, the third %sum% and the second %count%.
			if (kthLargest == null)
				break;

			builder.append(getKthLargestBuyOrder()
					.replace("%unit_price%", String.valueOf(kthLargest.getFirst()))
					.replace("%sum%", String.valueOf(kthLargest.getThird()))
					.replace("%count%", String.valueOf(kthLargest.getSecond())));
			builder.append("\n");
		}

		// Strips the trailing separator so the value ends with the last line's text.
		if (builder.toString().endsWith("\n"))
			placeholder.put("%top_orders_" + cnt + "%",
					builder.toString().substring(0, builder.toString().length() - 1));
		else
			placeholder.put("%top_orders_" + cnt + "%", builder.toString());
		return placeholder;
	}

	/**
	 * Works like getTopBuyOrders on the smallest sell offers and writes %top_offers_<cnt>%, but
	 * skips a line whose text, newline included, already occurs in the list built so far.
	 */
	protected final Map<String, String> getTopSellOffers(Map<String, String> placeholder, final int cnt, int cat,
			int sub, int subsub) {
		StringBuilder builder = new StringBuilder();

		for (int i = 1; i <= cnt; i++) {
			Triplet<Double, Integer, Integer> kthSmallest = coreDAO.getKthSmallestEnquiry(SELL_OFFER, cat, sub, subsub,
					i);

			if (kthSmallest == null)
				break;

			StringBuilder temp = new StringBuilder();
			temp.append(getKthSmallestSellOffer()
					.replace("%unit_price%", String.valueOf(kthSmallest.getFirst()))
					.replace("%sum%", String.valueOf(kthSmallest.getThird()))
					.replace("%count%", String.valueOf(kthSmallest.getSecond())));
			temp.append("\n");

			// This is a substring test on the whole list, so identical rank lines collapse into
			// one.
			if (!builder.toString().contains(temp.toString()))
				builder.append(temp.toString());
		}
		if (builder.toString().endsWith("\n"))
			placeholder.put("%top_offers_" + cnt + "%",
					builder.toString().substring(0, builder.toString().length() - 1));
		else
			placeholder.put("%top_offers_" + cnt + "%", builder.toString());
		return placeholder;
	}

	/**
	 * Writes the summed enquiry content under %<type>_content% and the enquiry count under
	 * %<type>_total%; for example, a type of "orders" gives %orders_content% and %orders_total%.
	 */
	protected final void getTreeInfos(Map<String, String> map, String type, int cat, int sub, int subsub,
			EnquiryType etype) {
		add(map, "%" + type + "_content%", coreDAO.lazySumEnquiries(etype, cat, sub, subsub));
		add(map, "%" + type + "_total%", coreDAO.lazyCountEnquiries(etype, cat, sub, subsub));
	}

	/**
	 * Merges rather than overwrites: when the key already holds a number, the stored text is
	 * parsed and added to, so "3" plus 4 becomes "7". An existing value that is not an integer
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	protected final void add(Map<String, String> map, String key, int toAdd) {
		map.merge(key, String.valueOf(toAdd), (a, b) -> String.valueOf(Integer.valueOf(a) + Integer.valueOf(b)));
	}

}
