package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.datastructures.tuples.Triplet;

import java.util.HashMap;
import java.util.UUID;

/**
 * The market as the rest of the plugin sees it: counts, sums, prices and claimables per item, and
 * the DAOs of the transactions, placeholders and statistics. A price of 0 means no enquiry.
 */
public interface ICoreDAO {

	/**
	 * Counts per player, while the overload taking type and category counts per item.
	 */
	int countEnquiries(UUID id);

	double getClaimableCoins(UUID id);

	int getClaimableItems(UUID id);

	int sumEnquiries(EnquiryType type, int cat, int sub, int subsub);

	int countEnquiries(EnquiryType type, int cat, int sub, int subsub);

	int lazySumEnquiries(EnquiryType type, int cat, int sub, int subsub);

	int lazyCountEnquiries(EnquiryType type, int cat, int sub, int subsub);

	/**
	 * @return price, count and sum of the k-th highest price level, or null
	 */
	Triplet<Double, Integer, Integer> getKthLargestEnquiry(EnquiryType type, int cat, int sub, int subsub, int k);

	/**
	 * @return price, count and sum of the k-th lowest price level, or null
	 */
	Triplet<Double, Integer, Integer> getKthSmallestEnquiry(EnquiryType type, int cat, int sub, int subsub, int k);

	HashMap<String, Number> getEnquiryAsMap(UUID player, long id, EnquiryType type);

	HashMap<Long, HashMap<String, Number>> getEnquiriesAsMap(UUID player, EnquiryType type);

	boolean existEnquiries(EnquiryType type, int cat, int sub, int subsub);

	/**
	 * With no enquiry for the item, the result is the class-wide 0.
	 */
	double getHighestEnquiryPriceOrDefault(EnquiryType type, int cat, int sub, int subsub);

	double getLowestEnquiryPriceOrDefault(EnquiryType type, int cat, int sub, int subsub);

	int getTax();

	ITransactionDAO transactionDAO();

	IPlaceholderDAO placeholderDAO();

	IStatisticsDAO statisticsDAO();

	HashMap<String, Number> getHighestEnquiry(EnquiryType type, int cat, int sub, int subsub);

	HashMap<String, Number> getLowestEnquiry(EnquiryType type, int cat, int sub, int subsub);

	HashMap<Long, HashMap<String, Number>> getHighestEnquiries(EnquiryType type, int cat, int sub, int subsub);

	HashMap<Long, HashMap<String, Number>> getLowestEnquiries(EnquiryType type, int cat, int sub, int subsub);

	int getClaimable(UUID uuid, long id, EnquiryType type);

	int getLeft(UUID uuid, long id, EnquiryType type);

	double getRemnants(UUID id);

	double getRemnants(UUID uuid, long id);

	int getRoundingPlaces();

	/**
	 * These overloads range over all items, then one category, sub and subsub. Following the class
	 * comment, 0 stands for no enquiry in that range.
	 */
	double getHighestEnquiryPrice(EnquiryType type);

	double getHighestEnquiryPrice(EnquiryType type, int cat);

	double getHighestEnquiryPrice(EnquiryType type, int cat, int sub);

	/**
	 * This is the same narrowest range as getHighestEnquiryPriceOrDefault, which names the 0 case
	 * openly.
	 */
	double getHighestEnquiryPrice(EnquiryType type, int cat, int sub, int subsub);

	double getLowestEnquiryPrice(EnquiryType type);

	double getLowestEnquiryPrice(EnquiryType type, int cat);

	double getLowestEnquiryPrice(EnquiryType type, int cat, int sub);

	double getLowestEnquiryPrice(EnquiryType type, int cat, int sub, int subsub);
}
