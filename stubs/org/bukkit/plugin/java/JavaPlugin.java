// Stand-in for the Bukkit server API (org.bukkit.plugin.java.JavaPlugin): base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private static final Map<Class<?>, JavaPlugin> LOADED = new ConcurrentHashMap<>();

	private String name;
	private File dataFolder;
	private Logger logger;
	private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
	private volatile boolean enabled;

	/**
	 * Stand-in extra, called by the stand-in server before onEnable: the plug-in's name, data folder and the
	 * {@code commands:} section of its plugin.yml (its keys are the command names).
	 */
	public final void init(String name, File dataFolder, Map<String, ?> commandSection) {
		this.name = name;
		this.dataFolder = dataFolder;
		this.logger = consoleLogger(name);
		commands.clear();
		if (commandSection != null)
			for (String cmd : commandSection.keySet())
				commands.put(cmd.toLowerCase(Locale.ROOT), new PluginCommand(cmd, this));
		LOADED.put(getClass(), this);
	}

	// A logger printing "[name] message" to the current System.out (stack traces to System.err).
	public static Logger consoleLogger(String name) {
		Logger log = Logger.getAnonymousLogger();
		log.setUseParentHandlers(false);
		log.addHandler(new Handler() {
			private final SimpleFormatter formatter = new SimpleFormatter();

			@Override
			public void publish(LogRecord record) {
				String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel().getName() + ": " : "";
				System.out.println("[" + name + "] " + level + formatter.formatMessage(record));
				if (record.getThrown() != null)
					record.getThrown().printStackTrace();
			}

			@Override
			public void flush() {
				System.out.flush();
			}

			@Override
			public void close() {
			}
		});
		return log;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	// Bukkit's is protected; public here so the stand-in server can call it. Runs onEnable/onDisable on a change.
	public final void setEnabled(boolean enabled) {
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		if (enabled)
			onEnable();
		else
			onDisable();
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final File getDataFolder() {
		return dataFolder;
	}

	@Override
	public final Logger getLogger() {
		return logger;
	}

	// The command of this plug-in's plugin.yml, or null.
	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase(Locale.ROOT));
	}

	// Stand-in extra: all commands of this plug-in's plugin.yml.
	public final Map<String, PluginCommand> getCommands() {
		return Map.copyOf(commands);
	}

	// A resource of the plug-in's jar (its class loader), or null.
	public InputStream getResource(String filename) {
		return getClass().getClassLoader().getResourceAsStream(filename);
	}

	// Copies the resource into the data folder when it is missing there, or always when replace is true.
	public void saveResource(String resourcePath, boolean replace) {
		File out = new File(dataFolder, resourcePath);
		// When the file exists and replace is false, this stub returns without a message; Bukkit
		// logs a warning that it could not save the file because it already exists.
		if (out.exists() && !replace)
			return;
		try (InputStream in = getResource(resourcePath)) {
			if (in == null)
				throw new IllegalArgumentException("No resource " + resourcePath);
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot write " + out, e);
		}
	}

	public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
		JavaPlugin plugin = LOADED.get(clazz);
		if (plugin == null)
			throw new IllegalStateException(clazz.getName() + " is not loaded");
		return clazz.cast(plugin);
	}
}
