package de.quarovo.bazaar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.hook.impl.FloodgateApiHook;
import de.quarovo.bazaar.server.StandInServer;
import de.quarovo.minecraft.input.InputType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.Test;

class HooksTest extends ServerTest {

	private String offer(String p) {
		return run("cmd " + p + " bazaar", "click " + p + " 2", "click " + p + " 9", "click " + p + " 16");
	}

	private double ops(String p, EnquiryType type) {
		return dao().getEnquiriesAsMap(id(p), type).values().iterator().next().get("ops").doubleValue();
	}

	// What the job prints, also while the server starts.
	private String printed(Runnable job) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream o = System.out;
		System.setOut(new PrintStream(b, true, UTF_8));
		try {
			job.run();
		} finally {
			System.setOut(o);
		}
		return b.toString(UTF_8);
	}

	@Test
	void joinCreatesThePlayersFiles() {
		File dir = new File(folder, "plugins/Bazaar/player/" + id("alice"));
		assertFalse(dir.exists());
		run("join alice");
		assertTrue(new File(dir, "sell_offer.yml").isFile() && new File(dir, "buy_order.yml").isFile());
	}

	@Test
	void theOwnerIsToldOfEachNewEnquiry() {
		run("join alice", "give alice WHEAT 10");
		String out = offer("alice") + run("click alice 15", "chat alice 4", "click alice 11");
		assertTrue(out.contains("[alice] §eSell Offer Setup! §a10§7x §eWheat §7for §625.0 coins§7."), out);
		assertTrue(out.contains("[alice] §eBuy Order Setup! §a4§7x §eWheat §7for §610.0 coins§7."), out);
	}

	@Test
	void aBedrockPlayerGetsChatInput() {
		assertTrue(printed(this::restart).contains("[Bazaar] Hooks: 1 input, 1 unit price"));
		run("join alice", "join .steve");
		FloodgateApiHook hook = new FloodgateApiHook(plugin(), FloodgateApi.getInstance());
		assertEquals(InputType.CHAT, plugin().getInputType(Bukkit.getPlayer(id(".steve"))));
		assertEquals(InputType.CHAT, hook.getInputType(Bukkit.getPlayer(id(".steve"))));
		assertNull(hook.getInputType(Bukkit.getPlayer(id("alice"))));
	}

	@Test
	void boostersChangeTheUnitPriceOfNewEnquiries() throws Exception {
		run("join alice", "join bob", "booster alice sell 10", "booster bob buy 10", "give alice WHEAT 10", "give bob WHEAT 10");
		offer("alice");
		offer("bob");
		run("click bob 15", "chat bob 1", "click bob 15");
		assertEquals(2.75, ops("alice", EnquiryType.SELL_OFFER), 1e-9);
		assertEquals(2.5, ops("bob", EnquiryType.SELL_OFFER), 1e-9);
		assertEquals(2.25, ops("bob", EnquiryType.BUY_ORDER), 1e-9);
		restart();
		Path file = new File(folder, "plugins/Bazaar/player/" + id("alice") + "/sell_offer.yml").toPath();
		assertTrue(Files.readString(file).contains("- PROPORTIONAL_ADDITION:10.0"));
		run("join alice", "join bob", "join carol");
		server.call(() -> dao().transactionDAO().buyInstantly(id("carol"), 20, 2.5, 1, 1, 1));
		String out = run("cmd alice bazaar", "click alice 50", "click alice 10", "cmd bob bazaar", "click bob 50", "click bob 10");
		assertTrue(out.contains("[alice] §aYou collected §627.23 coins §afor §e10§7x"), out);
		assertTrue(out.contains("[bob] §aYou collected §624.75 coins §afor §e10§7x"), out);
	}

	@Test
	void theInventoryShowsTheCurrentPrices() throws Exception {
		run("join alice", "give alice WHEAT 1", "give alice BARRIER 1");
		server.call(() -> {
			dao().transactionDAO().createBuyOrder(id("alice"), 5, 1.0, 1, 1, 1);
			return dao().transactionDAO().createBuyOrder(id("alice"), 5, 2.0, 1, 1, 1);
		});
		String out = run("inv alice");
		assertTrue(out.contains("0: WHEAT x1\n      §7Insta-Buy: §6§cN/A\n      §7Insta-Sell: §62.0\n  1: BARRIER x1\n"), out);
		server.call(() -> {
			dao().transactionDAO().createSellOffer(id("alice"), 5, 3.0, 1, 1, 1);
			return dao().transactionDAO().createSellOffer(id("alice"), 5, 2.5, 1, 1, 1);
		});
		out = run("inv alice");
		assertTrue(out.contains("Insta-Buy: §62.5\n      §7Insta-Sell: §62.0\n"), out);
		server.stop();
		Path appendix = new File(folder, "plugins/Bazaar/appendix.yml").toPath();
		Files.writeString(appendix, Files.readString(appendix).replace("enabled: true", "enabled: false"));
		server = StandInServer.start(folder);
		out = run("join alice", "give alice WHEAT 1", "inv alice");
		assertFalse(out.contains("Insta"), out);
	}
}
