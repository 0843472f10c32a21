/*
 * Calls the plug-in's data-access layer directly. It checks how sell offers and buy orders match,
 * what prices and amounts the queries report, and the result codes of instant trades, cancels and
 * collects. It also checks what survives a restart or is read from old per-player yml files.
 * Arguments such as 1, 1, 1 name an item by category, sub and subsub, as the yml fields written
 * below show. Result arrays begin with a status code; when it is 0, the second element is the
 * amount moved.
 */
package de.quarovo.bazaar;

import static de.quarovo.bazaar.core.Enquiry.EnquiryType.BUY_ORDER;
import static de.quarovo.bazaar.core.Enquiry.EnquiryType.SELL_OFFER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.core.dao.ITransactionDAO;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.bazaar.hook.OperationType;
import de.quarovo.bazaar.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OrderBookTest extends ServerTest {

	private static ITransactionDAO tx() {
		return dao().transactionDAO();
	}

	// The ids of a player's enquiries of a type, oldest first.
	private static long[] ids(String name, EnquiryType type) {
		// The keys come from a HashMap, whose order is not defined, so they are sorted.
		return dao().getEnquiriesAsMap(id(name), type).keySet().stream().mapToLong(Long::longValue).sorted().toArray();
	}

	private static void write(File file, String yaml) throws Exception {
		// Files.writeString fails when the parent folder is missing, so the player folder is made
		// first.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), yaml);
	}

	@Test
	void matchesAndKeepsTheRestAcrossARestart() {
		run("join alice", "join bob");
		assertTrue(tx().createSellOffer(id("alice"), 10, 3.0, 1, 1, 1));
		assertTrue(tx().createBuyOrder(id("bob"), 4, 5.0, 1, 1, 1));
		assertTrue(tx().createSellOffer(id("alice"), 5, 2.0, 4, 2, 2));
		// bob's 4 at 5.0 take 4 of alice's 10 at 3.0. bob can claim 4 items, alice 4 × 3.0 = 12.0
		// coins, and bob gets 4 × (5.0 − 3.0) = 8.0 back as remnants. The 2.0 offer is for another
		// item and stays untouched.
		assertEquals(4, dao().getClaimableItems(id("bob")));
		assertEquals(12.0, dao().getClaimableCoins(id("alice")));
		assertEquals(8.0, dao().getRemnants(id("bob")));
		assertEquals("8.0", dao().placeholderDAO().getManageEnquiriesPlaceholderMain(id("bob")).get("%remnants%"));
		restart();
		// After the restart, the 6 left of alice's first offer and the 5 of the other item remain,
		// and the filled order is gone.
		assertEquals(6, dao().sumEnquiries(SELL_OFFER, 1, 1, 1));
		assertEquals(5, dao().sumEnquiries(SELL_OFFER, 4, 2, 2));
		assertEquals(0, dao().sumEnquiries(BUY_ORDER, 1, 1, 1));
		assertEquals(12.0, dao().getClaimableCoins(id("alice")));
	}

	@Test
	void pricesOrderTheMatchesAndQueries() {
		run("join alice", "join carol", "join bob", "join dave");
		tx().createSellOffer(id("alice"), 5, 4.0, 1, 1, 1);
		tx().createSellOffer(id("carol"), 5, 3.0, 1, 1, 1);
		tx().createSellOffer(id("carol"), 1, 9.0, 2, 1, 1);
		tx().createBuyOrder(id("bob"), 2, 2.5, 1, 1, 1);
		// No offer is at or below bob's 2.5, so his order stays open and all 10 remain offered.
		assertEquals(0, dao().getClaimableItems(id("bob")));
		assertEquals(10, dao().sumEnquiries(SELL_OFFER, 1, 1, 1));
		assertEquals(2.5, dao().getHighestEnquiryPrice(BUY_ORDER, 1, 1, 1));
		// the oldest acceptable offer is taken, not the cheapest
		tx().createBuyOrder(id("dave"), 3, 5.0, 1, 1, 1);
		// dave's 3 at 5.0 come from alice's 4.0 offer: 3 × 4.0 = 12.0 for alice, nothing for
		// carol, and 3 × (5.0 − 4.0) = 3.0 back to dave.
		assertEquals(12.0, dao().getClaimableCoins(id("alice")));
		assertEquals(0.0, dao().getClaimableCoins(id("carol")));
		assertEquals(3.0, dao().getRemnants(id("dave")));
		// Over all items, the lowest offer is carol's 3.0 and the highest is the 9.0 of item 2, 1,
		// 1. Giving a category or sub narrows the query: category 1, sub 1 tops out at 4.0, and
		// category 3, with no offers, gives 0.0.
		assertEquals(3.0, dao().getLowestEnquiryPrice(SELL_OFFER));
		assertEquals(9.0, dao().getHighestEnquiryPrice(SELL_OFFER));
		assertEquals(3.0, dao().getLowestEnquiryPrice(SELL_OFFER, 1));
		assertEquals(4.0, dao().getHighestEnquiryPrice(SELL_OFFER, 1, 1));
		assertEquals(0.0, dao().getLowestEnquiryPrice(SELL_OFFER, 3));
		// Where offers exist, the lowest one is returned. Items with none give a default instead:
		// 2.0 for sell offers of 1, 1, 2 and 8.0 for buy orders of 2, 2, 2.
		assertEquals(3.0, dao().getLowestEnquiryPriceOrDefault(SELL_OFFER, 1, 1, 1));
		assertEquals(2.0, dao().getLowestEnquiryPriceOrDefault(SELL_OFFER, 1, 1, 2));
		assertEquals(8.0, dao().getHighestEnquiryPriceOrDefault(BUY_ORDER, 2, 2, 2));
		// k counts from 1: the cheapest is 3.0, the next 4.0. The third element is the amount
		// left: 2 on alice's offer after dave took 3, and 5 on carol's. With only two offers on
		// the item, k = 3 gives null.
		assertEquals(3.0, dao().getKthSmallestEnquiry(SELL_OFFER, 1, 1, 1, 1).getFirst());
		assertEquals(4.0, dao().getKthSmallestEnquiry(SELL_OFFER, 1, 1, 1, 2).getFirst());
		assertEquals(2, dao().getKthLargestEnquiry(SELL_OFFER, 1, 1, 1, 1).getThird());
		assertEquals(5, dao().getKthLargestEnquiry(SELL_OFFER, 1, 1, 1, 2).getThird());
		assertNull(dao().getKthSmallestEnquiry(SELL_OFFER, 1, 1, 1, 3));
		assertNull(dao().getKthLargestEnquiry(SELL_OFFER, 1, 1, 1, 3));
		HashMap<String, String> view = dao().placeholderDAO().getSubSubPlaceholders(id("bob"), 1, 1, 1, 0, Optional.of(1),
				Optional.of(2));
		assertTrue(view.containsKey("%top_orders_1%") && view.containsKey("%top_offers_2%"), view::toString);
	}

	@Test
	void tradesInstantlyWithResultCodes() {
		run("join alice", "join bob", "join carol", "join dave");
		// On an empty book, selling gives code 3 and buying code 2. Once orders exist, selling 0
		// items also gives 2, and a price of 5.0, above carol's best 4.0, gives 1.
		assertArrayEquals(new Integer[] {3}, tx().sellInstantly(id("alice"), 5, 1.0, 1, 1, 1));
		assertArrayEquals(new Integer[] {2}, tx().buyInstantly(id("alice"), 5, 9.0, 1, 1, 1));
		tx().createBuyOrder(id("bob"), 3, 2.0, 1, 1, 1);
		tx().createBuyOrder(id("carol"), 4, 4.0, 1, 1, 1);
		assertArrayEquals(new Integer[] {2}, tx().sellInstantly(id("alice"), 0, 1.0, 1, 1, 1));
		assertArrayEquals(new Integer[] {1}, tx().sellInstantly(id("alice"), 5, 5.0, 1, 1, 1));
		// Selling 5 at 2.0 fills carol's 4 first, then 1 of bob's 3. carol's remnants of 8.0 = 4 ×
		// (4.0 − 2.0) show the sale was filled at the seller's 2.0.
		assertArrayEquals(new Integer[] {0, 5}, tx().sellInstantly(id("alice"), 5, 2.0, 1, 1, 1));
		assertEquals(4, dao().getClaimableItems(id("carol")));
		assertEquals(1, dao().getClaimableItems(id("bob")));
		assertEquals(8.0, dao().getRemnants(id("carol")));
		assertEquals(0.0, dao().getRemnants(id("bob")));
		tx().createSellOffer(id("alice"), 3, 6.0, 1, 1, 1);
		tx().createSellOffer(id("dave"), 3, 4.0, 1, 1, 1);
		// 3.0 is below dave's 4.0, so code 1. Buying 4 at up to 6.0 takes dave's 3, paying 3 × 4.0
		// = 12.0, then 1 of alice's, paying 6.0, which leaves 2 offered.
		assertArrayEquals(new Integer[] {1}, tx().buyInstantly(id("bob"), 2, 3.0, 1, 1, 1));
		assertArrayEquals(new Integer[] {0, 4}, tx().buyInstantly(id("bob"), 4, 6.0, 1, 1, 1));
		assertEquals(12.0, dao().getClaimableCoins(id("dave")));
		assertEquals(6.0, dao().getClaimableCoins(id("alice")));
		assertEquals(2, dao().sumEnquiries(SELL_OFFER, 1, 1, 1));
	}

	@Test
	void cancelsCollectsAndLimits() throws Exception {
		configure("enquiry.max", 2);
		run("join alice", "join bob");
		Operation op = new Operation(OperationType.PROPORTIONAL_ADDITION, 10);
		tx().createSellOffer(id("alice"), 10, 3.0, 1, 1, 1);
		tx().createBuyOrder(id("bob"), 4, 5.0, 1, 1, 1);
		assertTrue(tx().createSellOffer(id("alice"), 2, 7.0, 1, 1, 1, new HashSet<>(Set.of(op))));
		// With enquiry.max at 2, alice's second offer is accepted and her third enquiry, the buy
		// order, is refused.
		assertFalse(tx().createBuyOrder(id("alice"), 1, 1.0, 1, 1, 1));
		long a = ids("alice", SELL_OFFER)[0], b = ids("alice", SELL_OFFER)[1], o = ids("bob", BUY_ORDER)[0];
		// The first cancel of the older offer gives 3 while its 4 sold items still wait for
		// collecting. Collecting gives {0, 4}, and a second collect, with nothing left, gives 2.
		assertArrayEquals(new Integer[] {3}, tx().cancelEnquiry(id("alice"), a, SELL_OFFER, 3.0, 1, 1, 1).getFirst());
		assertArrayEquals(new Integer[] {0, 4}, tx().collectEnquiry(id("alice"), a, SELL_OFFER, 1).getFirst());
		assertArrayEquals(new Integer[] {2}, tx().collectEnquiry(id("alice"), a, SELL_OFFER, 1).getFirst());
		// A price that differs from the enquiry's gives 1 and changes nothing: 2.0 for the offer
		// at 3.0, or 3.0 for the one at 7.0.
		assertArrayEquals(new Integer[] {1}, tx().cancelEnquiry(id("alice"), a, SELL_OFFER, 2.0, 1, 1, 1).getFirst());
		assertArrayEquals(new Integer[] {1}, tx().cancelEnquiry(id("alice"), b, SELL_OFFER, 3.0, 1, 1, 1).getFirst());
		var cancelled = tx().cancelEnquiry(id("alice"), b, SELL_OFFER, 7.0, 1, 1, 1);
		// Cancelling returns the unfilled 2 and, as the second value, the offer's operations as
		// strings.
		assertArrayEquals(new Integer[] {0, 2}, cancelled.getFirst());
		assertEquals(Set.of(op.toString()), cancelled.getSecond());
		// With its coins collected, the older offer now cancels too and returns its 6 unsold.
		assertArrayEquals(new Integer[] {0, 6}, tx().cancelEnquiry(id("alice"), a, SELL_OFFER, 3.0, 1, 1, 1).getFirst());
		assertEquals(0, dao().sumEnquiries(SELL_OFFER, 1, 1, 1));
		assertEquals(0, dao().countEnquiries(id("alice")));
		// 4 × (5.0 − 3.0) = 8.0 is paid out once; a repeat gives 0.0.
		assertEquals(8.0, tx().collectRemnants(id("bob"), o));
		assertEquals(0.0, tx().collectRemnants(id("bob"), o));
		// The passed amount caps a buy order's collect: 3 of 4, leaving 1. Asking 64 takes the
		// last one, after which bob holds no enquiries.
		assertArrayEquals(new Integer[] {0, 3}, tx().collectEnquiry(id("bob"), o, BUY_ORDER, 3).getFirst());
		assertEquals(1, dao().getClaimable(id("bob"), o, BUY_ORDER));
		assertArrayEquals(new Integer[] {0, 1}, tx().collectEnquiry(id("bob"), o, BUY_ORDER, 64).getFirst());
		assertEquals(0, dao().countEnquiries(id("bob")));
	}

	@Test
	void loadsLegacyEntriesAndRefundsCorruptedOnes() throws Exception {
		// The files are written while the server is stopped, so the plug-in reads them at its next
		// start.
		server.stop();
		File dir = new File(folder, "plugins/Bazaar/player/");
		String fields = "  amount: 5\n  price: 2.0\n  category: 1\n  sub: 1\n  subsub: 1\n";
		// This sell offer is keyed by a non-number and carries a timestamp field; it is expected
		// back under id 1000.
		write(new File(dir, id("alice") + "/sell_offer.yml"), "old:\n  timestamp: 1000\n" + fields
				+ "  left: 5\n  claimable: 0\n");
		// This buy order has 0 left and 0 claimable of its amount 5, at price 1.0; it is expected
		// back with all 5 left.
		write(new File(dir, id("alice") + "/buy_order.yml"), "2000:\n" + fields.replace("2.0", "1.0")
				+ "  left: 0\n  claimable: 0\n");
		// A plain file among the player folders must not stop the loading.
		write(new File(dir, "notes.txt"), "not a player");
		// A start that hangs while loading fails after 30 seconds instead of blocking the run.
		server = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> StandInServer.start(folder));
		assertArrayEquals(new long[] {1000}, ids("alice", SELL_OFFER));
		assertEquals(5, dao().sumEnquiries(SELL_OFFER, 1, 1, 1));
		assertEquals(5, dao().getLeft(id("alice"), 2000, BUY_ORDER));
		assertEquals(5, dao().sumEnquiries(BUY_ORDER, 1, 1, 1));
		// The repaired entries are saved, so a restart keeps them.
		restart();
		assertEquals(5, dao().getLeft(id("alice"), 1000, SELL_OFFER));
		assertEquals(5, dao().sumEnquiries(BUY_ORDER, 1, 1, 1));
	}
}
