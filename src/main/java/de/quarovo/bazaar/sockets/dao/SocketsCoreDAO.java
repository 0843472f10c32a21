/*
 * Answers core bazaar queries by sending each one as a BazaarComputablePacket through the plugin's
 * sendPacket and unwrapping the reply. Each packet names a Computable and carries its arguments
 * through chained setters. Every packet goes through get, which turns any failure into null.
 * Scalar methods swap that null for a neutral default, while map and triplet methods pass it on.
 * Prices for a whole category or subcategory are built locally by looping over the four-argument
 * queries.
 */
package de.quarovo.bazaar.sockets.dao;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.DefaultCategory;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.core.dao.IMCCoreDAO;
import de.quarovo.bazaar.core.dao.IStatisticsDAO;
import de.quarovo.bazaar.core.dao.ITransactionDAO;
import de.quarovo.bazaar.core.dao.ItemDAO;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket.Computable;
import de.quarovo.datastructures.tuples.Triplet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Each query is sent as a packet and blocks the calling thread until the reply arrives, for at
 * most TIMEOUT TIMEOUT_UNIT (20 seconds).
 */
public class SocketsCoreDAO implements IMCCoreDAO {

    static final int TIMEOUT = 20;
    static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

    protected final Bazaar pl;
    protected final SocketsPlaceholderDAO placeholderDAO;
    protected final ItemDAO itemDAO;
    protected final SocketsTransactionDAO transactionDAO;
    protected final SocketsStatisticsDAO statisticsDAO;

    /**
     * The sub-DAOs receive this instance before its constructor finishes, so the fields assigned
     * after them are still null if they call back during construction.
     */
    public SocketsCoreDAO(final Bazaar pl) {
        this.pl = pl;
        this.placeholderDAO = new SocketsPlaceholderDAO(this);
        this.itemDAO = new ItemDAO(this, pl);
        this.transactionDAO = new SocketsTransactionDAO(this);
        this.statisticsDAO = new SocketsStatisticsDAO(this);
    }

    @Override
    public int getRoundingPlaces() {
        return pl.getRoundingPlaces();
    }

    @Override
    public ITransactionDAO transactionDAO() {
        return transactionDAO;
    }

    @Override
    public IStatisticsDAO statisticsDAO() {
        return statisticsDAO;
    }

    @Override
    public SocketsPlaceholderDAO placeholderDAO() {
        return placeholderDAO;
    }

    @Override
    public int getTax() {
        // Integer.MIN_VALUE marks a failed request here instead of 0, so a real tax of 0 stays
        // distinguishable from no reply.
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_TAX))).orElse(Integer.MIN_VALUE);
    }

    @Override
    public ItemDAO getItemDAO() {
        return itemDAO;
    }

    @Override
    public double getHighestEnquiryPrice(final EnquiryType type, final int cat, final int sub, final int subsub) {
        // On failure the fallback is 0, which callers skip or show as no price, as for an item
        // without enquiries.
        return (Double) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_HIGHEST_ENQUIRY_PRICE).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0D);
    }

    @Override
    public double getHighestEnquiryPriceOrDefault(final EnquiryType type, final int cat, final int sub, final int subsub) {
        // The OrDefault variants differ only in the Computable sent. Any default they imply comes
        // with the reply, and a failed request still yields 0 here.
        return (Double) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_HIGHEST_ENQUIRY_PRICE_OR_DEFAULT).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0D);
    }

    @Override
    public double getLowestEnquiryPrice(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return (Double) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_LOWEST_ENQUIRY_PRICE).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0D);
    }

    @Override
    public double getLowestEnquiryPriceOrDefault(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return (Double) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_LOWEST_ENQUIRY_PRICE_OR_DEFAULT).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0D);
    }

    @Override
    public Triplet<Double, Integer, Integer> getKthLargestEnquiry(final EnquiryType type, final int cat, final int sub, final int subsub, final int k) {
        // The reply is returned as is, so a failed request gives null, not an empty triplet. k
        // travels in the packet's amount field.
        return get(new BazaarComputablePacket<>(Computable.GET_KTH_LARGEST_ENQUIRY).setEnquiryType(type).setCat(cat, sub, subsub).setAmount(k));
    }

    @Override
    public Triplet<Double, Integer, Integer> getKthSmallestEnquiry(final EnquiryType type, final int cat, final int sub, final int subsub, final int k) {
        return get(new BazaarComputablePacket<>(Computable.GET_KTH_SMALLEST_ENQUIRY).setEnquiryType(type).setCat(cat, sub, subsub).setAmount(k));
    }

    @Override
    public HashMap<String, Number> getEnquiryAsMap(final UUID player, final long id, final EnquiryType type) {
        // Map results have no fallback: a failed request returns null rather than an empty map.
        return get(new BazaarComputablePacket<>(Computable.GET_SPECIFIC_ENQUIRY).setUUID(player).setId(id).setEnquiryType(type));
    }

    @Override
    public HashMap<Long, HashMap<String, Number>> getEnquiriesAsMap(final UUID player, final EnquiryType type) {
        return get(new BazaarComputablePacket<>(Computable.GET_ENQUIRIES_FOR).setEnquiryType(type).setUUID(player));
    }

    @Override
    public int sumEnquiries(final EnquiryType type, final int cat, final int sub, final int subsub) {
        // A failed request returns null, which becomes 0 (or false) here, as if nothing were
        // there.
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.SUM_ENQUIRIES).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0);
    }

    @Override
    public int countEnquiries(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.COUNT_ENQUIRIES).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0);
    }

    @Override
    public int lazySumEnquiries(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.LAZY_SUM_ENQUIRIES).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0);
    }

    @Override
    public int lazyCountEnquiries(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.LAZY_COUNT_ENQUIRIES).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(0);
    }

    @Override
    public int countEnquiries(final UUID id) {
        // Takes only a player UUID and no category; 0 on failure.
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.COUNT_ENQUIRIES_FOR).setUUID(id))).orElse(0);
    }

    @Override
    public boolean existEnquiries(final EnquiryType type, final int cat, final int sub, final int subsub) {
        // Falls back to false, so an unanswered request reads as no enquiries existing.
        return (Boolean) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.EXIST_ENQUIRIES).setEnquiryType(type).setCat(cat, sub, subsub))).orElse(false);
    }

    @Override
    public double getClaimableCoins(final UUID id) {
        return (Double) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_ALL_CLAIMABLE_COINS_FOR).setUUID(id))).orElse(0D);
    }

    @Override
    public int getClaimableItems(final UUID id) {
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_ALL_CLAIMABLE_ITEMS_FOR).setUUID(id))).orElse(0);
    }

    @Override
    public HashMap<String, Number> getHighestEnquiry(final EnquiryType type, final int cat, final int sub, final int subsub) {
        // The highest and lowest single-enquiry queries differ in their Computable and in the
        // flag, true here and false in getLowestEnquiry. Both return null on failure.
        return get(new BazaarComputablePacket<>(Computable.GET_HIGHEST_ENQUIRY).setEnquiryType(type).setCat(cat, sub, subsub).setBool(true));
    }

    @Override
    public HashMap<String, Number> getLowestEnquiry(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return get(new BazaarComputablePacket<>(Computable.GET_LOWEST_ENQUIRY).setEnquiryType(type).setCat(cat, sub, subsub).setBool(false));
    }

    @Override
    public HashMap<Long, HashMap<String, Number>> getHighestEnquiries(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return get(new BazaarComputablePacket<>(Computable.GET_HIGHEST_ENQUIRIES).setEnquiryType(type).setCat(cat, sub, subsub));
    }

    @Override
    public HashMap<Long, HashMap<String, Number>> getLowestEnquiries(final EnquiryType type, final int cat, final int sub, final int subsub) {
        return get(new BazaarComputablePacket<>(Computable.GET_LOWEST_ENQUIRIES).setEnquiryType(type).setCat(cat, sub, subsub));
    }

    @Override
    public int getClaimable(final UUID uuid, final long id, final EnquiryType type) {
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_EXACT_CLAIMABLE_FOR).setUUID(uuid).setId(id).setEnquiryType(type))).orElse(0);
    }

    @Override
    public int getLeft(final UUID uuid, final long id, final EnquiryType type) {
        return (Integer) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_LEFT).setId(id).setUUID(uuid).setEnquiryType(type))).orElse(0);
    }

    @Override
    public double getRemnants(final UUID id) {
        return (Double) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_ALL_REMNANTS_FOR).setUUID(id))).orElse(0D);
    }

    @Override
    public double getRemnants(final UUID uuid, final long id) {
        // With only a UUID the overload asks for all remnants of a player. With an id it asks for
        // one enquiry's remnants. Both fall back to 0.0.
        return (Double) Optional.ofNullable(get(new BazaarComputablePacket<>(Computable.GET_EXACT_REMNANTS_FOR).setUUID(uuid).setId(id))).orElse(0D);
    }

    <T extends Serializable> T get(final BazaarComputablePacket<?> t) {
        // T is unchecked here. It is fixed by the caller's cast or return type, so a reply of
        // another type fails at the caller, outside this try.
        try {
            final Optional<BazaarComputablePacket<T>> opt = pl.<T>sendPacket(t.getPacket()).get(TIMEOUT, TIMEOUT_UNIT);
            // An empty Optional makes opt.get() throw NoSuchElementException, which ends in the
            // catch below like a timeout or failed future.
            return opt.get().get();
        } catch (Throwable e) {
            pl.getLogger().severe("Could not execute: " + t.getComputable() + ": " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public double getHighestEnquiryPrice(final EnquiryType type) {
        // 0 doubles as "nothing found". Prices of 0 or less are skipped, so a market with no
        // enquiries returns 0, the same as a failed request.
        double max = 0;
        // Categories run from 1 to maxCategories inclusive. Each step descends through the sub-
        // and sub-subcategory overloads, so one call can send maxCategories times maxSubCategories
        // times maxSubSubCategories blocking requests.
        for (int cat = 1; cat <= DefaultCategory.maxCategories(); cat++) {
            final double d = getHighestEnquiryPrice(type, cat);
            if (d <= 0)
                continue;
            max = Math.max(max, d);
        }
        return max;
    }

    @Override
    public double getHighestEnquiryPrice(final EnquiryType type, final int cat) {
        double max = 0;
        for (int sub = 1; sub <= DefaultCategory.maxSubCategories(); sub++) {
            final double d = getHighestEnquiryPrice(type, cat, sub);
            if (d <= 0)
                continue;
            max = Math.max(max, d);
        }
        return max;
    }

    @Override
    public double getHighestEnquiryPrice(final EnquiryType type, final int cat, final int sub) {
        // This is the innermost loop, with one request per sub-subcategory 1 to
        // maxSubSubCategories.
        double max = 0;
        for (int subsub = 1; subsub <= DefaultCategory.maxSubSubCategories(); subsub++) {
            final double d = getHighestEnquiryPrice(type, cat, sub, subsub);
            if (d <= 0)
                continue;
            max = Math.max(max, d);
        }
        return max;
    }

    @Override
    public double getLowestEnquiryPrice(final EnquiryType type) {
        // min starts at 0 to mean nothing has been seen yet. The first positive price replaces it,
        // so Math.min never compares against that 0. For prices 0, 5 and 3: 0 is skipped, min
        // becomes 5, then min(5, 3) gives 3.
        double min = 0;
        for (int cat = 1; cat <= DefaultCategory.maxCategories(); cat++) {
            final double d = getLowestEnquiryPrice(type, cat);
            if (d <= 0)
                continue;
            if (min == 0)
                min = d;
            min = Math.min(min, d);
        }
        return min;
    }

    @Override
    public double getLowestEnquiryPrice(final EnquiryType type, final int cat) {
        double min = 0;
        for (int sub = 1; sub <= DefaultCategory.maxSubCategories(); sub++) {
            final double d = getLowestEnquiryPrice(type, cat, sub);
            if (d <= 0)
                continue;
            if (min == 0)
                min = d;
            min = Math.min(min, d);
        }
        return min;
    }

    @Override
    public double getLowestEnquiryPrice(final EnquiryType type, final int cat, final int sub) {
        // Same sentinel scheme as above; returns 0 when no sub-subcategory has a positive price.
        double min = 0;
        for (int subsub = 1; subsub <= DefaultCategory.maxSubSubCategories(); subsub++) {
            final double d = getLowestEnquiryPrice(type, cat, sub, subsub);
            if (d <= 0)
                continue;
            if (min == 0)
                min = d;
            min = Math.min(min, d);
        }
        return min;
    }
}
