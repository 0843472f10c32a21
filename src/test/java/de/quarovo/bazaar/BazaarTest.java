package de.quarovo.bazaar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BazaarTest extends ServerTest {

	@Test
	void startsAndOpensTheMainMenu() {
		String out = run("join alice", "cmd alice bazaar", "view alice");
		assertTrue(out.contains("View of alice: §8Bazaar (54 slots)"), out);
		assertTrue(out.contains("0: WHEAT x1 \"§eFarming\""), out);
		assertTrue(out.contains("27: OAK_LOG x1 \"§6Woods & Earth\""), out);
		assertTrue(out.contains("49: BARRIER x1 \"§cClose\""), out);
	}
}
