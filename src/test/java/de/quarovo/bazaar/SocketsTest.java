/*
 * Runs two servers over a socket. The master is a separate JVM started from StandInServer.main on
 * its own folder. The in-test server is switched to client mode, and its data-access calls should
 * be answered by the master. The first test checks that offers, operations, placeholders, instant
 * buys, collects and graphs go through the master. The second points a client at a port with
 * nothing behind it and expects failed requests to give empty results.
 */
package de.quarovo.bazaar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.core.record.Record.RecordDataType;
import de.quarovo.bazaar.core.record.Record.TimeUnit;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.bazaar.hook.OperationType;
import de.quarovo.bazaar.server.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.simpleyaml.configuration.file.YamlFile;

class SocketsTest extends ServerTest {

	@TempDir
	File masterFolder;

	@Test
	void clientUsesTheMastersMarket() throws Exception {
		int port;
		// Opening a socket on port 0 and closing it at once finds a port that was free a moment
		// ago.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File config = new File(masterFolder, "plugins/Bazaar/config.yml");
		config.getParentFile().mkdirs();
		// The bundled config.yml is copied first, so the socket keys set below go into a complete
		// config.
		try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
			Files.copy(in, config.toPath());
		}
		YamlFile yaml = new YamlFile(config);
		yaml.load();
		yaml.set("sockets.mode", "master");
		yaml.set("sockets.host", "127.0.0.1");
		yaml.set("sockets.port", port);
		yaml.save();
		File log = new File(masterFolder, "master.log");
		// The child uses Surefire's test class path when that property is set, else this JVM's
		// own. Its output and errors both go to master.log.
		Process master = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				StandInServer.class.getName(), masterFolder.getPath()).redirectErrorStream(true).redirectOutput(log)
				.start();
		try {
			// Polls the log every 50 ms for the line start prints, and fails with the log if the
			// master dies or 15 s pass.
			for (long end = System.currentTimeMillis() + 15000; !read(log).contains("[Server] Ready");
					Thread.sleep(50))
				assertTrue(master.isAlive() && System.currentTimeMillis() < end, () -> read(log));
			// Each configure restarts the client, once per key.
			configure("sockets.mode", "client");
			configure("sockets.port", port);

			// transaction with operations: the master stores them
			HashSet<Operation> ops = new HashSet<>(Set.of(new Operation(OperationType.PROPORTIONAL_ADDITION, 10)));
			assertTrue(dao().transactionDAO().createSellOffer(id("alice"), 5, 10, 1, 1, 1, ops), () -> read(log));
			HashMap<Long, HashMap<String, Number>> offers = dao().getEnquiriesAsMap(id("alice"), EnquiryType.SELL_OFFER);
			assertEquals(1, offers.size(), offers::toString);
			HashMap<String, Number> offer = offers.values().iterator().next();
			assertEquals(10.0, offer.get("price").doubleValue());
			// The price 10 with a proportional addition of 10 comes back as 11.0 under ops, so the
			// operations reached the master.
			assertEquals(11.0, offer.get("ops").doubleValue(), 1e-9, "ops dropped on the way");
			assertEquals(0, plugin().getEnquiryUtils().getEnquiriesAsMap(id("alice"), EnquiryType.SELL_OFFER).size(),
					"the client stored the offer itself");

			// query: the item view's placeholders come from the master
			HashMap<String, String> view = dao().placeholderDAO().getPlaceholders(1, 1, 1, Optional.of(5), Optional.of(5));
			assertEquals("10.0", view.get("%offers_price_lowest%"), view::toString);
			view = dao().placeholderDAO().getSubSubPlaceholders(id("bob"), 1, 1, 1, 0, Optional.of(1), Optional.of(2));
			assertTrue(view.containsKey("%top_orders_1%") && view.containsKey("%top_offers_2%"), view::toString);

			// statistics: after a match on the master, its graph lines; the seller collects there too
			assertArrayEquals(new Integer[] { 0, 2 }, dao().transactionDAO().buyInstantly(id("bob"), 2, 10, 1, 1, 1));
			long offerId = offers.keySet().iterator().next();
			assertArrayEquals(new Integer[] { 0, 2 }, dao().transactionDAO()
					.collectEnquiry(id("alice"), offerId, EnquiryType.SELL_OFFER, 64).getFirst(), () -> read(log));
			List<String> graph = dao().statisticsDAO().getStatisticsOf(TimeUnit.HOUR, 24, RecordDataType.BUY_INSTANTLY,
					false, 5, 1, 1, 1);
			assertTrue(graph != null && graph.stream().anyMatch(l -> l.startsWith("２．０") && l.contains("Ｘ")),
					() -> graph + read(log));
		} finally {
			// Typing stop ends the master's read loop, stops its server and exits with code 0. A
			// failed write means the process had already ended.
			try (OutputStream stdin = master.getOutputStream()) {
				stdin.write("stop\n".getBytes(UTF_8));
			} catch (Exception closed) {
			}
			// Kills the master if it has not exited after 10 s, so the test cannot hang.
			if (!master.waitFor(10, java.util.concurrent.TimeUnit.SECONDS))
				master.destroyForcibly().waitFor();
		}
		assertEquals(0, master.exitValue(), () -> read(log));
	}

	@Test
	void failedRequestsCountAsNothing() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Nothing listens on the free port, so each request of the client fails.
		configure("sockets.mode", "client");
		configure("sockets.port", port);
		String out = run("join alice", "give alice WHEAT 1", "inv alice");
		// The wheat in alice's inventory shows N/A for both instant prices.
		assertTrue(out.contains("Insta-Buy: §6§cN/A") && out.contains("Insta-Sell: §6§cN/A"), out);
		// Failed queries count as empty: no offers, no remnants, nothing collected.
		assertEquals(0, dao().sumEnquiries(EnquiryType.SELL_OFFER, 1, 1, 1));
		assertEquals(0.0, dao().getRemnants(id("alice"), 1));
		assertEquals(0.0, dao().transactionDAO().collectRemnants(id("alice"), 1));
	}

	private static String read(File log) {
		try {
			return new String(Files.readAllBytes(log.toPath()), UTF_8);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
