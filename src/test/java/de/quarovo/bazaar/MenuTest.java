package de.quarovo.bazaar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bukkit.Bukkit;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

	// Opens the wheat item view (Farming > Crops > Wheat) of p, then runs the lines.
	private String wheat(String p, String... lines) {
		// The two run calls are joined because run clears its buffer on each call; this way the
		// navigation output and the lines' output come back as one string.
		return run("cmd " + p + " bazaar", "click " + p + " 2", "click " + p + " 9") + run(lines);
	}

	/**
	 * Each part is checked on its own, and a failure names the missing part together with the
	 * whole output.
	 */
	private static void has(String out, String... parts) {
		for (String part : parts)
			assertTrue(out.contains(part), part + " in\n" + out);
	}

	// alice offers 10 wheat, bob orders 4 at the top order + 0.1: they match.
	private String match() {
		// alice's 10 wheat go up for 25.0 coins, 2.5 each. bob's order of 4 at 2.6 costs 4 × 2.6 =
		// 10.4 and fills against her offer at once, leaving 6 offered.
		return run("join alice", "join bob", "give alice WHEAT 10") + wheat("alice", "click alice 16", "inv alice")
				+ wheat("bob", "click bob 15", "chat bob 4", "view bob", "click bob 13");
	}

	@Test
	void categoriesAndSubsNavigate() {
		String out = run("join alice", "cmd alice bazaar", "click alice 9", "view alice");
		has(out, "9: IRON_INGOT x1 \"§bMining\"\n  18: BONE", "2: COBBLESTONE x1 \"§bStone\"", "3: DIAMOND x1 \"§bOres\"");
		assertFalse(out.contains("SUGAR_CANE"), out);
		has(run("click alice 27", "view alice"), "2: OAK_LOG x1 \"§6Wood\"", "3: DIRT x1 \"§6Earth\"");
		has(run("click alice 0", "click alice 2", "view alice"), "View of alice: §8§eFarming > §eCrops (27 slots)",
				"9: WHEAT x1 \"§eWheat\"", "11: POTATO x1 \"§ePotato\"");
		has(run("click alice 23", "click alice 3", "view alice"), "View of alice: §8§eSugar Cane > §eSugar Cane (27 slots)",
				"13: SUGAR_CANE x1", "16: BOOK x1 \"§6Create Sell Offer\"");
		// back from a one-item sub lands on the main menu, close shuts it
		has(run("click alice 23", "view alice", "click alice 49", "view alice"), "View of alice: §8Bazaar (54 slots)",
				"alice has no inventory open");
	}

	@Test
	void sellOfferAndBuyOrderFromTheItemViewMatch() {
		String out = match();
		has(out, "[alice] §eSell Offer Setup! §a10§7x §eWheat §7for §625.0 coins", "Inventory of alice:\nbob",
				"[bob] §eType in the chat how many §eWheat", "View of bob: §8Order 4x §eWheat (27 slots)",
				"13: GOLD_INGOT x1 \"§6Top Order +0.1\"", "§7Unit price: §62.6 coins",
				"[bob] §eBuy Order Setup! §a4§7x §eWheat §7for §610.4 coins",
				"[bob] §eYour Buy Order §7of §a4§7x §eWheat §7at §62.6 coins §7each is filled!");
		assertFalse(out.contains("<bob>"), out);
		has(run("view bob"), "§7Offered: §a6§7x in §f1 §7offers");
	}

	@Test
	void manageViewCollectsAndCancels() {
		match();
		// room for 2 of the 4 wheat: 35 stacks of stone and 62 wheat
		String out = run("give bob STONE 2240", "give bob WHEAT 62", "cmd bob bazaar", "click bob 50", "view bob", "click bob 10",
				"inv bob", "view bob");
		// bob paid 2.6 each but was filled at alice's 2.5, so 4 × 0.1 = 0.4 comes back. Only slot
		// 35 has room, 62 + 2 = 64, so 2 of the 4 wheat stay to claim.
		has(out, "10: WHEAT x1 \"§aBUY §f§eWheat\"", "§7Filled: §a4§7/4", "[bob] §aYou got §60.4 coins §aback",
				"[bob] §aYou collected §e2§7x §eWheat§a!", "35: WHEAT x64", "§7Items to claim: §a2");
		// The second collect finds no room left for the 2 remaining wheat.
		has(run("click bob 10"), "[bob] §cYour inventory is full!");
		out = run("cmd alice bazaar", "click alice 50", "click alice 10", "click alice 10 right", "inv alice", "view alice");
		// 4 × 2.5 = 10.0 less 1% tax is 9.9. The right click cancels the 6 unsold wheat, which go
		// back into alice's empty first slot.
		has(out, "[alice] §aYou collected §69.9 coins §afor §e4§7x §eWheat §7(1% tax)",
				"[alice] §aSell offer cancelled: §e6§7x §eWheat", "0: WHEAT x6", "Your Orders and Offers");
		assertFalse(out.contains("10: WHEAT x1 \"§6SELL"), out);
	}

	@Test
	void instantBuyAndSellMoveItems() {
		run("join alice", "join bob", "give alice WHEAT 65");
		wheat("alice", "click alice 16");
		has(wheat("bob", "click bob 10", "inv bob"), "[bob] §aBought §e1§7x §eWheat §afor §62.5 coins", "0: WHEAT x1\n");
		// The 64 top up slot 0 from 1 to 64, and the last one starts slot 1.
		has(run("click bob 10 right", "inv bob"), "[bob] §aBought §e64§7x", "0: WHEAT x64", "1: WHEAT x1\n");
		// All 65 are bought, so the buy finds no offers; with no buy orders yet the sale is
		// refused too, and nothing moves.
		String out = run("click bob 10", "click bob 11", "inv bob");
		has(out, "[bob] §cThere are no sell offers for this item!", "[bob] §cThere are no buy orders for this item!",
				"0: WHEAT x64", "1: WHEAT x1\n");
		wheat("alice", "click alice 15", "chat alice 3", "click alice 11");
		out = wheat("bob", "click bob 11", "inv bob");
		// 3 sold for 7.5 is 2.5 each; 65 − 3 leaves 62, all in slot 0.
		has(out, "[bob] §aSold §e3§7x §eWheat §afor §67.5 coins", "[alice] §eYour Buy Order §7of §a3§7x", "0: WHEAT x62");
		assertFalse(out.contains("1: WHEAT"), out);
	}

	@Test
	void typedAmountErrorsAndMaxEnquiries() throws Exception {
		run("join bob");
		String out = wheat("bob", "click bob 15", "chat bob abc", "view bob");
		has(out, "[bob] §c'abc' is not a whole number!", "View of bob: §8§eCrops > §eWheat");
		assertFalse(out.contains("<bob>"), out);
		has(run("click bob 15", "chat bob -2", "click bob 15", "chat bob 0"), "[bob] §cThe amount must be more than 0, not -2!",
				"[bob] §cThe amount must be more than 0, not 0!");
		run("click bob 15");
		// A chat line with no text fails in the console for its missing argument. So the empty
		// message is fired as an event on the main thread, and its output is caught in a separate
		// stream.
		PrintStream console = System.out;
		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		System.setOut(new PrintStream(empty, true, UTF_8));
		try {
			server.call(() -> {
				Bukkit.getPluginManager().callEvent(new AsyncPlayerChatEvent(true, Bukkit.getPlayer(id("bob")), ""));
				return null;
			});
		} finally {
			// Restores the stream ServerTest installed, even if the call throws, so later run
			// calls still capture output.
			System.setOut(console);
		}
		has(empty.toString(UTF_8), "[bob] §cYou did not enter an amount!");
		has(run("view bob"), "View of bob: §8§eCrops > §eWheat");

		// bob's menus opened before the restart must work on the restarted plug-in
		configure("enquiry.max", 1);
		run("join bob", "give bob WHEAT 5", "give bob CARROT 3");
		wheat("bob", "click bob 16");
		out = run("click bob 23", "click bob 10", "click bob 16", "inv bob") + wheat("bob", "click bob 15", "chat bob 2",
				"click bob 11");
		// CARROT x3 still in the inventory shows no carrots were taken, and the message printed
		// twice shows both later attempts were refused.
		has(out, "[bob] §cYou have reached the most enquiries you may hold!", "CARROT x3");
		assertTrue(out.indexOf("most enquiries") != out.lastIndexOf("most enquiries"), out);
		assertFalse(out.contains("Setup!"), out);
	}
}
