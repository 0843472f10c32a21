/*
 * Checks the trade statistics in two ways. One is the graphs in the item menu after a match; the
 * other is the records kept per hour, day, month and year, with totals per category, sub and item.
 * Graph lines are compared as text of full-width characters: dots fill the earlier columns, and an
 * X marks the last. Most records are added at fixed UTC instants, so their buckets do not depend
 * on the clock; those added without a time go into the current hour.
 */
package de.quarovo.bazaar;

import static de.quarovo.bazaar.core.record.Record.RecordDataType.*;
import static org.junit.jupiter.api.Assertions.*;

import de.quarovo.bazaar.core.dao.IStatisticsDAO;
import de.quarovo.bazaar.core.record.Record;
import de.quarovo.bazaar.core.record.RecordArchive;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class RecordsTest extends ServerTest {

	private static long at(String time) {
		// "2024-03-02T10" becomes 2024-03-02T10:00:00Z in epoch milliseconds.
		return Instant.parse(time + ":00:00Z").toEpochMilli();
	}

	private static int count(String out, String part) {
		// part is a regex, hence the escaped parentheses in callers. The -1 limit keeps trailing
		// empty strings, so a match at the very end still counts.
		return out.split(part, -1).length - 1;
	}

	// The row of a graph with the label, its X at the right end (the current unit).
	private static String row(String label, int columns) {
		// With 24 columns, the row is the label, 23 dots and the X.
		return label + "｜" + "．".repeat(columns - 1) + "Ｘ\n";
	}

	@Test
	void graphsShowTheTradesByHourThenDayAndAfterRestart() {
		run("join rita", "join remo");
		// The trade runs inside server.call, so it runs on the main thread, and the menu opens
		// only after the tasks it set off have run.
		server.call(() -> dao().transactionDAO().createSellOffer(id("rita"), 4, 2.5, 1, 1, 1)
				&& dao().transactionDAO().createBuyOrder(id("remo"), 4, 3.0, 1, 1, 1));
		String out = run("cmd remo bazaar", "click remo 2", "click remo 9", "click remo 24", "view remo");
		assertTrue(out.contains("View of remo: §8Graphs: §eWheat (45 slots)"), out);
		assertEquals(8, count(out, "\\(last 24 hours\\)\""), out);
		assertTrue(out.contains("14: PAPER x1 \"§bFilled buy orders, items"), out);
		assertTrue(out.contains("25: GOLD_INGOT x1 \"§dFilled sell offers, coins"), out);
		// 4 items each side; the money graphs scale with the prices: 4 * 3.0 and 4 * 2.5
		assertEquals(2, count(out, row("．４．０", 24)), out);
		assertTrue(out.contains(row("１２．０", 24)), out);
		assertTrue(out.contains(row("１０．０", 24)), out);

		// Slot 10 of the graph view switches the same graphs from 24 hours to 30 days.
		out = run("click remo 10", "view remo");
		assertEquals(8, count(out, "\\(last 30 days\\)\""), out);
		assertFalse(out.contains("last 24 hours"), out);
		assertTrue(out.contains(row("１２．０", 30)), out);

		restart();
		// The restart drops the players, so remo joins again. The graphs still show the trade, so
		// the records were saved.
		out = run("join remo", "cmd remo bazaar", "click remo 2", "click remo 9", "click remo 24", "view remo");
		assertTrue(out.contains(row("１２．０", 24)), out);
		assertTrue(out.contains(row("１０．０", 24)), out);
	}

	@Test
	void recordsPerLevelAndEmptyGraphs() {
		IStatisticsDAO stats = dao().statisticsDAO();
		// Before any trade, both graph calls return empty lists.
		assertTrue(stats.getStatisticsOf(Record.TimeUnit.HOUR, 24, BUY_INSTANTLY, false, 10, 1, 1, 1).isEmpty());
		assertTrue(stats.getStatisticsOfLastHours(24, SELL_OFFER, true, 10, 1, 1, 1).isEmpty());

		RecordArchive archive = RecordArchive.getInstance();
		long t = at("2024-03-02T10");
		// Four buy records at one instant: 3 + 2 + 1 + 4 = 10 items for 3×2.0 + 2×5.0 + 1×7.0 +
		// 4×1.0 = 27 coins. Category 1 drops item 2, 1, 1 (6 items, 23 coins). Sub 1, 1 also drops
		// item 1, 2, 1 (5 items, 16 coins). Item 1, 1, 1 alone has 3 items for 6 coins. The sell
		// record counts apart.
		assertTrue(archive.addRecord(BUY_INSTANTLY, 3, 2.0, new int[] { 1, 1, 1 }, t));
		archive.addRecord(BUY_INSTANTLY, 2, 5.0, new int[] { 1, 1, 2 }, t);
		archive.addRecord(BUY_INSTANTLY, 1, 7.0, new int[] { 1, 2, 1 }, t);
		archive.addRecord(BUY_INSTANTLY, 4, 1.0, new int[] { 2, 1, 1 }, t);
		archive.addRecord(SELL_INSTANTLY, 9, 1.0, new int[] { 1, 1, 1 }, t);
		// A record of 0 items is refused.
		assertFalse(archive.addRecord(BUY_INSTANTLY, 0, 1.0, new int[] { 1, 1, 1 }, t));
		// The hour and the year both hold all five records, so they must give the same sums.
		for (Record r : new Record[] { archive.getRecord(2024, 3, 2, 10), archive.getRecord(2024) }) {
			assertEquals(10, r.getBoughtInstantlyVolume());
			assertEquals(27, r.getBoughtInstantlyMoney(), 1e-9);
			assertEquals(6, r.getBoughtInstantlyVolume(1));
			assertEquals(23, r.getBoughtInstantlyMoney(1), 1e-9);
			assertEquals(5, r.getBoughtInstantlyVolume(1, 1));
			assertEquals(16, r.getBoughtInstantlyMoney(1, 1), 1e-9);
			assertEquals(3, r.getBoughtInstantlyVolume(1, 1, 1));
			assertEquals(6, r.getBoughtInstantlyMoney(1, 1, 1), 1e-9);
			assertEquals(9, r.getSoldInstantlyVolume(1, 1, 1));
			assertEquals(0, r.getBoughtInstantlyVolume(2, 2));
		}
		assertNull(archive.getRecord(2024, 3, 2, 11));

		// a trade of another item now: this item's graph stays empty, the overall one is drawn
		archive.addRecord(BUY_INSTANTLY, 1, 1.0, new int[] { 2, 1, 1 });
		assertTrue(stats.getStatisticsOf(Record.TimeUnit.HOUR, 24, BUY_INSTANTLY, false, 10, 1, 1, 1).isEmpty());
		assertFalse(stats.getStatisticsOf(Record.TimeUnit.HOUR, 24, BUY_INSTANTLY, false, 10, 2, 1, 1).isEmpty());

		// money beyond the int range: the current hour's value still tops its graph
		archive.addRecord(SELL_INSTANTLY, 1000, 1e8, new int[] { 3, 1, 1 });
		assertTrue(stats.getStatisticsOfLastHours(24, SELL_INSTANTLY, true, 10, 3, 1, 1).get(0).endsWith("Ｘ"));
	}

	@Test
	void getRecordCarriesDaysAndMonths() {
		IStatisticsDAO stats = dao().statisticsDAO();
		stats.addRecord(SELL_OFFER, 2, 4.0, new int[] { 4, 2, 2 }, at("2024-03-02T12"), false);
		stats.addRecord(SELL_OFFER, 5, 4.0, new int[] { 4, 2, 2 }, at("2024-02-10T12"), false);
		stats.addRecord(SELL_OFFER, 7, 4.0, new int[] { 4, 2, 2 }, at("2024-01-01T00"), false);
		// 2024 is a leap year: February 31st is March 2nd
		assertEquals(2, stats.getRecord(2024, 2, 31).getSellOffersVolume(4, 2, 2));
		// Month 14 of 2023 is February 2024, and day 32 of December 2023 is January 1st 2024.
		// March 1st, asked as February 30th, has no record yet.
		assertEquals(5, stats.getRecord(2023, 14).getSellOffersVolume());
		assertEquals(7, stats.getRecord(2023, 12, 32).getSellOffersVolume());
		assertNull(stats.getRecord(2024, 2, 30));

		// a local hour with the offset: 02:00 at UTC+5 is 21:00 the day before, 19:00 at UTC-5 is
		// midnight the next day
		stats.addRecord(SELL_OFFER, 3, 4.0, new int[] { 4, 2, 2 }, at("2024-02-29T21"), false);
		// The default time zone is JVM-wide, so it is saved here and restored in finally.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
			assertEquals(3, stats.getRecord(2024, 3, 1, 2, true).getSellOffersVolume());
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
			assertEquals(7, stats.getRecord(2023, 12, 31, 19, true).getSellOffersVolume());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
