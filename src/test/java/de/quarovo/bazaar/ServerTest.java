package de.quarovo.bazaar;

import static java.nio.charset.StandardCharsets.UTF_8;

import de.quarovo.bazaar.core.dao.IMCCoreDAO;
import de.quarovo.bazaar.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.simpleyaml.configuration.file.YamlFile;

/**
 * Starts the plug-in in the stand-in server on a fresh folder and captures what the console prints.
 */
abstract class ServerTest {

	@TempDir
	protected File folder;
	protected StandInServer server;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream original;

	@BeforeEach
	void startServer() {
		original = System.out;
		System.setOut(new PrintStream(out, true, UTF_8));
		server = StandInServer.start(folder);
	}

	@AfterEach
	void stopServer() {
		server.stop();
		// It is put back only after stop, so the lines stop prints are caught too.
		System.setOut(original);
	}

	// Runs console lines and returns what they printed.
	protected String run(String... lines) {
		// Earlier output is dropped, so each call returns only what its own lines printed.
		out.reset();
		for (String line : lines)
			server.dispatch(line);
		return out.toString(UTF_8);
	}

	protected void restart() {
		server.stop();
		server = StandInServer.start(folder);
	}

	// Sets a value in the plug-in's config.yml and restarts the server.
	protected void configure(String path, Object value) throws IOException {
		// The file changes only while the server is stopped, and the next start loads it.
		server.stop();
		YamlFile config = new YamlFile(new File(folder, "plugins/Bazaar/config.yml"));
		config.load();
		config.set(path, value);
		config.save();
		server = StandInServer.start(folder);
	}

	protected static Bazaar plugin() {
		return JavaPlugin.getPlugin(Bazaar.class);
	}

	protected static IMCCoreDAO dao() {
		return plugin().getCoreDAO();
	}

	protected static UUID id(String name) {
		// This derives the same id as the server, so ids exist for players who never joined.
		return StandInServer.uuidOf(name);
	}
}
