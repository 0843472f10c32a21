/*
 * Runs the bazaar plugin's startup and shutdown and gives the rest of the plugin its shared
 * services. onEnable copies and loads the YAML files, builds the categories and the main menu
 * template, and starts the enquiry cache on its own thread. It then picks a local or remote market
 * from the socket mode, registers the listeners, the command and the optional hooks, and turns on
 * the item appendix. Other classes reach config values, hooks and executors through the getters.
 * onDisable undoes the setup and saves enquiries and records last.
 */
package de.quarovo.bazaar;

import de.quarovo.bazaar.async.BazaarCallable;
import de.quarovo.bazaar.async.BazaarRunnable;
import de.quarovo.bazaar.core.Category;
import de.quarovo.bazaar.core.EnquiryUtils;
import de.quarovo.bazaar.core.dao.CoreDAO;
import de.quarovo.bazaar.core.dao.IMCCoreDAO;
import de.quarovo.bazaar.core.record.GraphsConfiguration;
import de.quarovo.bazaar.core.record.RecordArchive;
import de.quarovo.bazaar.core.refund.CorruptedEnquiryRefund;
import de.quarovo.bazaar.core.refund.RefundType;
import de.quarovo.bazaar.gui.BazaarCommand;
import de.quarovo.bazaar.gui.BazaarIGUI;
import de.quarovo.bazaar.gui.GUIListener;
import de.quarovo.bazaar.gui.InventoryObjects;
import de.quarovo.bazaar.hook.IInputHook;
import de.quarovo.bazaar.hook.IUnitPriceHook;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.bazaar.hook.impl.FloodgateApiHook;
import de.quarovo.bazaar.hook.impl.RoyaleEconomyHook;
import de.quarovo.bazaar.listener.EnquiryListener;
import de.quarovo.bazaar.listener.Listeners;
import de.quarovo.bazaar.packet.FakeBazaarStatsAppender;
import de.quarovo.bazaar.packet.ItemAppendix;
import de.quarovo.bazaar.sockets.dao.SocketsCoreDAO;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket;
import de.quarovo.minecraft.input.InputType;
import de.quarovo.misc.MathsUtils;
import de.quarovo.nbtnexus.packet.ItemComputers;
import de.quarovo.sockets.SocketClient;
import de.quarovo.sockets.SocketServer;
import de.quarovo.sockets.packet.Packet;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import me.qKing12.RoyaleEconomy.RoyaleEconomy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.simpleyaml.configuration.file.YamlFile;

public class Bazaar extends JavaPlugin {

	/**
	 * Each file is copied into the data folder without replacing an existing copy, so edits made
	 * by the server owner survive a restart.
	 */
	private static final String[] FILES = { "config.yml", "categories.yml", "gui.yml", "graphs.yml", "responses.yml",
			"appendix.yml" };

	/**
	 * Runs only the callables given to execute(BazaarCallable). onDisable shuts it down with
	 * shutdownNow.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Filled only in onEnable. The order in which hooks are added decides which one answers first.
	 */
	private final List<IInputHook<?>> inputHooks = new ArrayList<>();
	private final List<IUnitPriceHook<?>> unitPriceHooks = new ArrayList<>();

	private YamlFile config;
	private Response response;
	private GraphsConfiguration graphsConfiguration;
	private ItemAppendix itemAppendix;
	private Inventory template;
	private EnquiryUtils enquiryUtils;
	private Thread enquiryThread;
	private IMCCoreDAO coreDAO;
	private SocketServer socketServer;
	private SocketClient socketClient;

	@Override
	public void onEnable() {
		for (String file : FILES)
			saveResource(file, false);
		// The config is loaded first because the refund, loader, socket and rounding settings
		// below all read it.
		config = loadYaml("config.yml");
		Category.load(loadYaml("categories.yml"));
		getLogger().info("Loaded " + Category.maxCategories() + " categories");
		response = new Response(loadYaml("responses.yml"));
		InventoryObjects.load(loadYaml("gui.yml"));
		graphsConfiguration = new GraphsConfiguration(loadYaml("graphs.yml"));
		template = Bukkit.createInventory(null, 54, InventoryObjects.MAIN_TITLE.asString());
		// Category c gets the first slot of row c, for example c = 3 goes to slot 18.
		for (int c = 1; c <= Category.maxCategories(); c++)
			template.setItem((c - 1) * 9, Category.getCategory(c).getIcon());
		RecordArchive.load(getDataFolder());

		// The refund type must match an enum constant name, or valueOf throws and the enable
		// stops.
		enquiryUtils = new EnquiryUtils(getDataFolder().getPath(),
				new CorruptedEnquiryRefund(RefundType.valueOf(config.getString("refund.type"))));
		enquiryUtils.load(config.getInt("loader-threads"));
		// The cache runs on a daemon thread so it cannot keep the JVM alive. onDisable interrupts
		// it.
		enquiryThread = new Thread(enquiryUtils, "EnquiryCache");
		enquiryThread.setDaemon(true);
		enquiryThread.start();

		final String mode = config.getString("sockets.mode");
		final String host = config.getString("sockets.host");
		final int port = config.getInt("sockets.port");
		// "client" trades on a remote market. "master" keeps the local market and serves it
		// through answer. Any other or missing mode gives a local market that is not shared.
		if ("client".equals(mode)) {
			socketClient = new SocketClient(host, port);
			coreDAO = new SocketsCoreDAO(this);
			getLogger().info("Using the market of " + host + ":" + port);
		} else {
			coreDAO = new CoreDAO(this);
			if ("master".equals(mode)) {
				socketServer = new SocketServer(port, this::answer);
				socketServer.start();
				getLogger().info("Sharing the market on port " + port);
			}
		}

		new Listeners(this);
		final PluginManager pm = Bukkit.getPluginManager();
		pm.registerEvents(new EnquiryListener(this), this);
		pm.registerEvents(new GUIListener(this), this);
		getCommand("bazaar").setExecutor(new BazaarCommand(this));

		// Each hook is created only when its plugin is enabled, so that plugin's API is touched
		// only then.
		if (pm.isPluginEnabled("floodgate"))
			inputHooks.add(new FloodgateApiHook(this, FloodgateApi.getInstance()));
		if (pm.isPluginEnabled("RoyaleEconomy"))
			unitPriceHooks.add(new RoyaleEconomyHook((RoyaleEconomy) pm.getPlugin("RoyaleEconomy")));
		getLogger().info("Hooks: " + inputHooks.size() + " input, " + unitPriceHooks.size() + " unit price");

		itemAppendix = new ItemAppendix(loadYaml("appendix.yml"));
		itemAppendix.load();
		if (itemAppendix.isEnabled()) {
			ItemComputers.register(this, new FakeBazaarStatsAppender(this, itemAppendix));
			// Delay and period are both the update interval, in ticks. Resending every online
			// player's inventory lets the appender refresh the shown stats.
			Bukkit.getScheduler().runTaskTimer(this, () -> Bukkit.getOnlinePlayers().forEach(Player::updateInventory),
					itemAppendix.getUpdateInterval(), itemAppendix.getUpdateInterval());
		}
	}

	@Override
	public void onDisable() {
		// Each step checks its own object for null because onEnable may have failed partway.
		// Saving comes after the sockets close and the cache thread is interrupted.
		BazaarIGUI.removeAll();
		Bukkit.getScheduler().cancelTasks(this);
		ItemComputers.unregisterAll(this);
		if (socketServer != null)
			socketServer.close();
		if (socketClient != null)
			socketClient.close();
		if (enquiryThread != null)
			enquiryThread.interrupt();
		if (enquiryUtils != null)
			enquiryUtils.save();
		if (RecordArchive.getInstance() != null)
			RecordArchive.getInstance().save();
		executor.shutdownNow();
	}

	private YamlFile loadYaml(String name) {
		final YamlFile file = new YamlFile(new File(getDataFolder(), name));
		try {
			// Creates the file when it is missing. A read failure is rethrown unchecked, so the
			// enable stops.
			file.createOrLoad();
		} catch (IOException e) {
			throw new IllegalStateException("Could not load " + name, e);
		}
		return file;
	}

	/**
	 * The master computes each packet it receives with its own market and sends it back.
	 */
	private Packet answer(Packet packet) {
		// The payload must be a BazaarComputablePacket. The computed result replaces it in the
		// same packet, which goes back as the reply.
		packet.setPayload(((BazaarComputablePacket<?>) packet.getPayload()).compute(coreDAO));
		return packet;
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> Future<Optional<BazaarComputablePacket<T>>> sendPacket(Packet packet) {
		return socketClient.send(packet)
				.thenApply(answer -> Optional.ofNullable((BazaarComputablePacket<T>) answer.getPayload()));
	}

	/**
	 * Runs on the Bukkit async scheduler with no result, while the overload below uses the
	 * plugin's own pool and returns a Future.
	 */
	public void execute(BazaarRunnable runnable) {
		Bukkit.getScheduler().runTaskAsynchronously(this, runnable);
	}

	public <T> Future<T> execute(BazaarCallable<T> callable) {
		return executor.submit(callable);
	}

	public InputType getInputType(Player player) {
		// The first hook with a non-null answer wins. With no hook, or none answering, chat input
		// is used.
		return inputHooks.stream().map(hook -> hook.getInputType(player)).filter(Objects::nonNull).findFirst()
				.orElse(InputType.CHAT);
	}

	public HashSet<Operation> getSellOperations(Player player, double unitPrice) {
		return collect(hook -> hook.computeSellUnitPrice(player, unitPrice));
	}

	public HashSet<Operation> getBuyOperations(Player player, double unitPrice) {
		return collect(hook -> hook.computeBuyUnitPrice(player, unitPrice));
	}

	/**
	 * A HashSet merges equal operations from several hooks. With no hooks the set is empty.
	 */
	private HashSet<Operation> collect(Function<IUnitPriceHook<?>, Operation> fun) {
		final HashSet<Operation> ops = new HashSet<>();
		unitPriceHooks.stream().map(fun).filter(Objects::nonNull).forEach(ops::add);
		return ops;
	}

	public static double round(double value) {
		return MathsUtils.round(value, getPlugin(Bazaar.class).getRoundingPlaces());
	}

	public int getRoundingPlaces() {
		return config.getInt("enquiry.rounding-places");
	}

	public long getUTCOffsetMillis() {
		// Includes daylight saving at the current instant, for example 3600000 for a zone one hour
		// ahead.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public int getTax() {
		return config.getInt("tax");
	}

	public YamlFile getYamlConfig() {
		return config;
	}

	public Response getResponse() {
		return response;
	}

	public Inventory getTemplate() {
		return template;
	}

	public GraphsConfiguration getGraphsConfiguration() {
		return graphsConfiguration;
	}

	public EnquiryUtils getEnquiryUtils() {
		return enquiryUtils;
	}

	public IMCCoreDAO getCoreDAO() {
		return coreDAO;
	}
}
