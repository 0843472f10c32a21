// Stand-in for a Bukkit game server: loads the plug-ins, runs the main thread and the scheduler, reads console lines.
package de.quarovo.bazaar.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import de.quarovo.nbtnexus.packet.ItemComputers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.qKing12.RoyaleEconomy.RoyaleEconomy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.geysermc.floodgate.FloodgatePlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * One server per folder. The main thread ("Server thread") runs plug-in start and stop, every console line and
 * every sync task; after a line it also runs the tasks the line set off (sync and async one-shots) before the next
 * line. Repeating timers tick every 50 ms and run in between.
 */
public final class StandInServer implements Server {

	private static final long TICK_MS = 50;
	private static final long SETTLE_TIMEOUT_MS = 15_000;
	private static final Runnable WAKE = () -> {
	};

	private final File folder;
	private final Logger logger = JavaPlugin.consoleLogger("Server");
	private final Thread mainThread = new Thread(this::loop, "Server thread");
	private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
	private final ConcurrentLinkedQueue<FutureTask<?>> jobs = new ConcurrentLinkedQueue<>();
	// One-shot tasks set off by the current line (or start/stop) that have not run yet.
	private final AtomicInteger pending = new AtomicInteger();
	// True while a thread runs a timer (or a task that descends from one): what it schedules is not waited for.
	private final ThreadLocal<Boolean> untracked = ThreadLocal.withInitial(() -> false);
	private final ExecutorService async = Executors.newCachedThreadPool(daemon("Async task"));
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(daemon("Tick clock"));
	private final Scheduler scheduler = new Scheduler();
	private final Plugins plugins = new Plugins();
	private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
	private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	private StandInServer(File folder) {
		this.folder = folder;
		mainThread.setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: StandInServer <folder>");
			System.exit(2);
		}
		StandInServer server = start(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop"))
			server.dispatch(line);
		server.stop();
		System.exit(0);
	}

	// ---- public API (also for tests) ----

	// Starts a server on the folder: stand-in plug-ins, then the plugin.yml plug-in, enabled in that order.
	public static StandInServer start(File folder) {
		StandInServer server = new StandInServer(folder);
		Bukkit.setServer(server);
		server.mainThread.start();
		server.call(() -> {
			server.loadPlugins();
			return null;
		});
		System.out.println("[Server] Ready");
		return server;
	}

	// Runs one console line on the main thread and waits until it and the tasks it set off have run.
	public void dispatch(String line) {
		if (line.trim().equalsIgnoreCase("stop")) {
			stop();
			return;
		}
		call(() -> {
			handle(line);
			return null;
		});
	}

	// Runs the callable on the main thread, waits for it and the tasks it set off, and returns its result.
	public <T> T call(Callable<T> callable) {
		FutureTask<T> job = new FutureTask<>(() -> {
			try {
				return callable.call();
			} finally {
				settle();
			}
		});
		if (isPrimaryThread())
			job.run();
		else {
			if (!running)
				throw new IllegalStateException("The server is stopped");
			jobs.add(job);
			mainQueue.add(WAKE);
		}
		try {
			return job.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new IllegalStateException(e.getCause());
		}
	}

	// Disables the plug-ins (last loaded first), then stops the main thread, the clock and the async pool.
	public void stop() {
		if (isPrimaryThread())
			throw new IllegalStateException("stop() cannot run on the main thread");
		if (!running)
			return;
		call(() -> {
			List<JavaPlugin> list = new ArrayList<>(plugins.list);
			for (int i = list.size() - 1; i >= 0; i--)
				disable(list.get(i));
			return null;
		});
		running = false;
		mainQueue.add(WAKE);
		try {
			mainThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		clock.shutdownNow();
		async.shutdownNow();
		System.out.println("[Server] Stopped");
	}

	// The id a player gets from the name, as an offline-mode server derives it.
	public static UUID uuidOf(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
	}

	// ---- Server ----

	@Override
	public PluginManager getPluginManager() {
		return plugins;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Player getPlayer(UUID id) {
		for (StandInPlayer p : online)
			if (p.id.equals(id))
				return p;
		return null;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return List.copyOf(online);
	}

	@Override
	public boolean isPrimaryThread() {
		return Thread.currentThread() == mainThread;
	}

	@Override
	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		// No size check is made here; Bukkit throws IllegalArgumentException when the size is not
		// a multiple of 9.
		return new StandInInventory(owner, size, title);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	// ---- main thread ----

	private void loop() {
		while (running || !jobs.isEmpty()) {
			FutureTask<?> job = jobs.poll();
			if (job != null) {
				job.run();
				continue;
			}
			try {
				Runnable task = mainQueue.poll(TICK_MS, TimeUnit.MILLISECONDS);
				if (task != null)
					task.run();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// On the main thread: runs queued tasks until no one-shot task set off by the current job is left.
	private void settle() {
		long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
		while (pending.get() > 0) {
			if (System.currentTimeMillis() > deadline) {
				logger.warning(pending.get() + " task(s) still pending after " + SETTLE_TIMEOUT_MS + " ms; going on");
				return;
			}
			try {
				Runnable task = mainQueue.poll(2, TimeUnit.MILLISECONDS);
				if (task != null)
					task.run();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	// ---- plug-ins ----

	@SuppressWarnings("unchecked")
	private void loadPlugins() {
		File dir = new File(folder, "plugins");
		List<JavaPlugin> loaded = new ArrayList<>();
		loaded.add(plugins.add(new FloodgatePlugin(), "floodgate", new File(dir, "floodgate"), null));
		loaded.add(plugins.add(new RoyaleEconomy(), "RoyaleEconomy", new File(dir, "RoyaleEconomy"), null));
		JavaPlugin mainPlugin = null;
		Map<String, Object> yml = null;
		try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			if (in != null)
				yml = new Yaml().load(in);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read plugin.yml", e);
		}
		if (yml == null)
			logger.severe("No plugin.yml on the classpath");
		else {
			String name = String.valueOf(yml.get("name"));
			try {
				mainPlugin = Class.forName(String.valueOf(yml.get("main"))).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
				Object commands = yml.get("commands");
				loaded.add(plugins.add(mainPlugin, name, new File(dir, name), commands instanceof Map ? (Map<String, ?>) commands : null));
			} catch (ReflectiveOperationException | RuntimeException e) {
				logger.log(Level.SEVERE, "Could not load " + name + " (main: " + yml.get("main") + ")", e);
			}
		}
		for (JavaPlugin plugin : loaded) {
			Object version = plugin == mainPlugin ? yml.get("version") : null;
			plugin.getLogger().info("Starting " + plugin.getName() + (version == null ? "" : " v" + version));
			try {
				plugin.setEnabled(true);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, plugin.getName() + " failed to start", t);
				disable(plugin);
			}
		}
	}

	private void disable(JavaPlugin plugin) {
		if (plugin.isEnabled()) {
			plugin.getLogger().info("Stopping " + plugin.getName());
			try {
				plugin.setEnabled(false);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, plugin.getName() + " failed to stop", t);
			}
			settle();
		}
		scheduler.cancelTasks(plugin);
		plugins.handlers.removeIf(h -> h.plugin == plugin);
	}

	private final class Plugins implements PluginManager {

		final List<JavaPlugin> list = new CopyOnWriteArrayList<>();
		final List<Registered> handlers = new CopyOnWriteArrayList<>();

		JavaPlugin add(JavaPlugin plugin, String name, File dataFolder, Map<String, ?> commands) {
			plugin.init(name, dataFolder, commands);
			list.add(plugin);
			return plugin;
		}

		@Override
		public void registerEvents(Listener listener, Plugin plugin) {
			// Only public methods are scanned, so a private or package-private @EventHandler is
			// never registered. Bukkit also scans the listener's declared methods and registers
			// those.
			Method[] methods = listener.getClass().getMethods();
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			for (Method m : methods) {
				if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
					continue;
				try {
					m.setAccessible(true);
				} catch (RuntimeException ignored) {
					// still callable when the class is public
				}
				handlers.add(new Registered(plugin, listener, m));
			}
		}

		@Override
		public void callEvent(Event event) {
			// Handlers run in registration order, sorted by method name within a listener, and
			// EventPriority and ignoreCancelled are never read. Bukkit orders handlers by priority
			// and skips ignoreCancelled ones for cancelled events. An asynchronous event is also
			// accepted on the main thread here, where Bukkit throws IllegalStateException.
			for (Registered h : handlers) {
				if (!h.method.getParameterTypes()[0].isInstance(event))
					continue;
				try {
					h.method.invoke(h.listener, event);
				} catch (InvocationTargetException | IllegalAccessException e) {
					System.err.println(h.plugin.getName() + " failed on the event " + event.getEventName());
					(e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
				}
			}
		}

		@Override
		public Plugin getPlugin(String name) {
			for (JavaPlugin p : list)
				if (p.getName().equals(name))
					return p;
			return null;
		}

		@Override
		public boolean isPluginEnabled(String name) {
			Plugin p = getPlugin(name);
			return p != null && p.isEnabled();
		}

		PluginCommand findCommand(String label) {
			for (JavaPlugin p : list)
				for (PluginCommand c : p.getCommands().values())
					if (c.getName().equalsIgnoreCase(label))
						return c;
			return null;
		}
	}

	private record Registered(Plugin plugin, Listener listener, Method method) {
	}

	// ---- scheduler ----

	private final class Scheduler implements BukkitScheduler {

		final AtomicInteger ids = new AtomicInteger();
		final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

		// delay in ticks (0 = now), period in ticks (-1 = one-shot)
		Task schedule(Plugin owner, Runnable body, boolean sync, long delay, long period) {
			// Nothing checks that the owner is enabled, and a null owner is accepted. Bukkit's
			// scheduler throws when a disabled plug-in schedules a task.
			boolean tracked = period < 0 && !untracked.get();
			Task t = new Task(ids.incrementAndGet(), owner, body, sync, period >= 0, tracked);
			if (tracked)
				pending.incrementAndGet();
			tasks.put(t.id, t);
			if (period >= 0)
				t.future = clock.scheduleAtFixedRate(t::fire, Math.max(0, delay) * TICK_MS, Math.max(1, period) * TICK_MS, TimeUnit.MILLISECONDS);
			else
				t.fire();
			return t;
		}

		@Override
		public BukkitTask runTask(Plugin plugin, Runnable task) {
			return schedule(plugin, task, true, 0, -1);
		}

		@Override
		public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
			return schedule(plugin, task, false, 0, -1);
		}

		@Override
		public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
			// A period of -1 or below repeats every tick here. Bukkit runs such a task once and
			// raises only a period of 0 to 1.
			return schedule(plugin, task, true, delay, Math.max(1, period));
		}

		@Override
		public void cancelTasks(Plugin plugin) {
			for (Task t : tasks.values())
				if (t.owner == plugin)
					t.cancel();
		}
	}

	private final class Task implements BukkitTask {

		final int id;
		final Plugin owner;
		final Runnable body;
		final boolean sync;
		final boolean repeating;
		final boolean tracked;
		volatile Future<?> future;
		volatile boolean cancelled;
		final AtomicBoolean started = new AtomicBoolean();
		final AtomicBoolean finished = new AtomicBoolean();
		// A repeating task waits for its last run before it is queued again.
		final AtomicBoolean queued = new AtomicBoolean();

		Task(int id, Plugin owner, Runnable body, boolean sync, boolean repeating, boolean tracked) {
			this.id = id;
			this.owner = owner;
			this.body = body;
			this.sync = sync;
			this.repeating = repeating;
			this.tracked = tracked;
		}

		void fire() {
			if (cancelled || repeating && !queued.compareAndSet(false, true))
				return;
			if (sync)
				mainQueue.add(this::runNow);
			else
				async.execute(this::runNow);
		}

		void runNow() {
			started.set(true);
			if (!cancelled) {
				boolean before = untracked.get();
				untracked.set(!tracked);
				try {
					body.run();
				} catch (Throwable e) {
					System.err.println("Task #" + id + " of " + (owner == null ? "the server" : owner.getName()) + " failed");
					e.printStackTrace();
				} finally {
					untracked.set(before);
					queued.set(false);
				}
			}
			if (!repeating)
				finish();
		}

		void finish() {
			if (finished.compareAndSet(false, true)) {
				scheduler.tasks.remove(id);
				if (tracked)
					pending.decrementAndGet();
			}
		}

		@Override
		public void cancel() {
			cancelled = true;
			Future<?> f = future;
			if (f != null)
				f.cancel(false);
			if (repeating || !started.get())
				finish();
		}
	}

	// ---- console lines ----

	private static final class ConsoleError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ConsoleError(String message) {
			super(message);
		}
	}

	private void handle(String line) {
		String[] a = line.trim().split("\\s+");
		if (a[0].isEmpty())
			return;
		try {
			switch (a[0].toLowerCase(Locale.ROOT)) {
				case "join" -> join(arg(a, 1));
				case "quit" -> quit(onlinePlayer(arg(a, 1)));
				case "give" -> give(onlinePlayer(arg(a, 1)), arg(a, 2), number(arg(a, 3)));
				case "cmd" -> command(onlinePlayer(arg(a, 1)), arg(a, 2), Arrays.copyOfRange(a, 3, Math.max(3, a.length)));
				case "click" -> click(onlinePlayer(arg(a, 1)), number(arg(a, 2)), a.length > 3 && a[3].equalsIgnoreCase("right"));
				case "chat" -> chat(onlinePlayer(arg(a, 1)), arg(line.trim().split("\\s+", 3), 2));
				case "view" -> view(onlinePlayer(arg(a, 1)));
				case "inv" -> inv(onlinePlayer(arg(a, 1)));
				case "booster" -> booster(arg(a, 1), arg(a, 2), arg(a, 3));
				default -> throw new ConsoleError("Unknown line: " + line.trim());
			}
		} catch (ConsoleError e) {
			System.out.println(e.getMessage());
		} catch (RuntimeException e) {
			System.err.println("Error while running the line '" + line.trim() + "'");
			e.printStackTrace();
		}
	}

	private static String arg(String[] a, int i) {
		if (i >= a.length)
			throw new ConsoleError("Missing argument " + i + " of '" + a[0] + "'");
		return a[i];
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ConsoleError("Not a whole number: " + s);
		}
	}

	private StandInPlayer onlinePlayer(String name) {
		StandInPlayer p = known.get(name.toLowerCase(Locale.ROOT));
		if (p == null || !p.online)
			throw new ConsoleError(name + " is not online");
		return p;
	}

	private void join(String name) {
		StandInPlayer p = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandInPlayer(name));
		if (p.online)
			throw new ConsoleError(name + " is already online");
		p.online = true;
		online.add(p);
		System.out.println(p.name + " joins");
		plugins.callEvent(new PlayerJoinEvent(p));
	}

	private void quit(StandInPlayer p) {
		p.closeInventory();
		plugins.callEvent(new PlayerQuitEvent(p));
		p.online = false;
		online.remove(p);
		System.out.println(p.name + " leaves");
	}

	private void give(StandInPlayer p, String material, int amount) {
		Material m = Arrays.stream(Material.values()).filter(v -> !v.isAir() && v.name().equals(material)).findAny()
				.orElseThrow(() -> new ConsoleError("Unknown material: " + material));
		if (amount <= 0)
			throw new ConsoleError("The amount must be positive");
		int left = p.inventory.addItem(new ItemStack(m, amount)).values().stream().mapToInt(ItemStack::getAmount).sum();
		System.out.println(p.name + " gets " + (amount - left) + " " + m + (left > 0 ? " (" + left + " did not fit)" : ""));
	}

	private void command(StandInPlayer p, String label, String[] args) {
		System.out.println(p.name + " types /" + label + (args.length == 0 ? "" : " " + String.join(" ", args)));
		PluginCommand command = plugins.findCommand(label);
		if (command == null || !command.getPlugin().isEnabled()) {
			p.sendMessage("No command /" + label);
			return;
		}
		try {
			command.getExecutor().onCommand(p, command, label, args);
		} catch (Throwable t) {
			System.err.println("The command /" + label + " of " + command.getPlugin().getName() + " failed");
			t.printStackTrace();
			p.sendMessage("The command failed");
		}
	}

	private void click(StandInPlayer p, int slot, boolean right) {
		InventoryView view = p.view;
		if (view == null)
			throw new ConsoleError(p.name + " has no inventory open");
		if (slot < 0 || slot >= view.getTopInventory().getSize() + view.getBottomInventory().getSize())
			throw new ConsoleError("No slot " + slot + " in the open view");
		plugins.callEvent(new InventoryClickEvent(view, slot, right, right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL));
	}

	private void chat(StandInPlayer p, String text) {
		scheduler.schedule(null, () -> {
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
			plugins.callEvent(event);
			if (!event.isCancelled())
				System.out.println("<" + p.name + "> " + event.getMessage());
		}, false, 0, -1);
	}

	private void view(StandInPlayer p) {
		InventoryView view = p.view;
		if (view == null)
			throw new ConsoleError(p.name + " has no inventory open");
		Inventory top = view.getTopInventory();
		System.out.println("View of " + p.name + ": " + view.getTitle() + " (" + top.getSize() + " slots)");
		for (int i = 0; i < top.getSize(); i++) {
			ItemStack item = top.getItem(i);
			if (item != null && !isBackground(item))
				printItem(i, item);
		}
	}

	private void inv(StandInPlayer p) {
		System.out.println("Inventory of " + p.name + ":");
		for (int i = 0; i < p.inventory.getSize(); i++) {
			ItemStack item = p.inventory.getItem(i);
			if (item == null)
				continue;
			ItemStack shown = ItemComputers.apply(p, item);
			if (shown != null && !shown.getType().isAir())
				printItem(i, shown);
		}
	}

	private void booster(String name, String kind, String percent) {
		if (!kind.equalsIgnoreCase("sell") && !kind.equalsIgnoreCase("buy"))
			throw new ConsoleError("Booster kind must be sell or buy: " + kind);
		double value;
		try {
			value = Double.parseDouble(percent);
		} catch (NumberFormatException e) {
			throw new ConsoleError("Not a number: " + percent);
		}
		if (RoyaleEconomy.boosters == null || !plugins.isPluginEnabled("RoyaleEconomy"))
			throw new ConsoleError("RoyaleEconomy is not enabled");
		StandInPlayer p = known.get(name.toLowerCase(Locale.ROOT));
		String exact = p == null ? name : p.name;
		RoyaleEconomy.boosters.addBooster(uuidOf(exact), kind.equalsIgnoreCase("sell"), value);
		plugins.getPlugin("RoyaleEconomy").getLogger().info(exact + " has a shop " + kind.toLowerCase(Locale.ROOT) + " booster of " + value + "%");
	}

	private static boolean isBackground(ItemStack item) {
		if (!item.getType().name().endsWith("STAINED_GLASS_PANE"))
			return false;
		ItemMeta meta = item.getItemMeta();
		return !meta.hasDisplayName() || meta.getDisplayName().replaceAll("§.", "").isBlank();
	}

	private static void printItem(int slot, ItemStack item) {
		ItemMeta meta = item.getItemMeta();
		System.out.println("  " + slot + ": " + item.getType() + " x" + item.getAmount() + (meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : ""));
		if (meta.hasLore())
			for (String lore : meta.getLore())
				System.out.println("      " + lore);
	}

	// ---- players and inventories ----

	private final class StandInPlayer implements Player {

		final String name;
		final UUID id;
		final StandInPlayerInventory inventory;
		volatile boolean online;
		volatile InventoryView view;
		boolean closing;

		StandInPlayer(String name) {
			this.name = name;
			this.id = uuidOf(name);
			this.inventory = new StandInPlayerInventory(this);
		}

		@Override
		public void sendMessage(String message) {
			if (online)
				System.out.println("[" + name + "] " + message);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public UUID getUniqueId() {
			return id;
		}

		@Override
		public PlayerInventory getInventory() {
			return inventory;
		}

		@Override
		public boolean isOnline() {
			return online;
		}

		@Override
		public void updateInventory() {
			// the stand-in has no client to resend to
		}

		@Override
		public synchronized InventoryView openInventory(Inventory inv) {
			InventoryView old = view;
			if (old != null && old.getTopInventory() == inv)
				return old;
			if (old != null && !closing)
				closeInventory();
			// No InventoryOpenEvent is fired, so listeners can neither see nor cancel the opening
			// as they can on Bukkit.
			InventoryView opened = new InventoryView(inv, inventory, this, inv.getTitle());
			view = opened;
			return opened;
		}

		@Override
		public synchronized void closeInventory() {
			InventoryView old = view;
			if (old == null || closing)
				return;
			closing = true;
			try {
				plugins.callEvent(new InventoryCloseEvent(old));
			} finally {
				closing = false;
			}
			if (view == old)
				view = null;
		}

		@Override
		public InventoryView getOpenInventory() {
			InventoryView v = view;
			// With nothing open, the player inventory serves as both top and bottom. Bukkit
			// returns the view of the player's crafting inventory instead.
			return v != null ? v : new InventoryView(inventory, inventory, this, inventory.getTitle());
		}

		@Override
		public String toString() {
			return "Player{" + name + "}";
		}
	}

	private static class StandInInventory implements Inventory {

		private final InventoryHolder holder;
		private final String title;
		private final ItemStack[] items;

		StandInInventory(InventoryHolder holder, int size, String title) {
			this.holder = holder;
			this.title = title;
			this.items = new ItemStack[size];
		}

		private static boolean empty(ItemStack item) {
			return item == null || item.getType().isAir() || item.getAmount() <= 0;
		}

		@Override
		public int getSize() {
			return items.length;
		}

		@Override
		public synchronized ItemStack getItem(int index) {
			return empty(items[index]) ? null : items[index];
		}

		@Override
		public synchronized void setItem(int index, ItemStack item) {
			items[index] = empty(item) ? null : item.clone();
		}

		@Override
		public synchronized ItemStack[] getContents() {
			ItemStack[] copy = new ItemStack[items.length];
			for (int i = 0; i < items.length; i++)
				copy[i] = getItem(i);
			return copy;
		}

		@Override
		public synchronized void clear() {
			Arrays.fill(items, null);
		}

		@Override
		public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
			HashMap<Integer, ItemStack> left = new HashMap<>();
			for (int n = 0; n < add.length; n++) {
				ItemStack item = add[n];
				// Null and empty stacks are skipped; Bukkit's addItem throws
				// IllegalArgumentException on a null item.
				if (empty(item))
					continue;
				int toAdd = item.getAmount();
				int max = item.getMaxStackSize();
				for (int i = 0; i < items.length && toAdd > 0; i++) {
					if (empty(items[i]) || !items[i].isSimilar(item) || items[i].getAmount() >= max)
						continue;
					int put = Math.min(max - items[i].getAmount(), toAdd);
					items[i].setAmount(items[i].getAmount() + put);
					toAdd -= put;
				}
				for (int i = 0; i < items.length && toAdd > 0; i++) {
					if (!empty(items[i]))
						continue;
					items[i] = item.clone();
					items[i].setAmount(Math.min(max, toAdd));
					toAdd -= items[i].getAmount();
				}
				if (toAdd > 0) {
					ItemStack rest = item.clone();
					rest.setAmount(toAdd);
					left.put(n, rest);
				}
			}
			return left;
		}

		@Override
		public InventoryHolder getHolder() {
			return holder;
		}

		@Override
		public String getTitle() {
			return title;
		}

	}

	private static final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

		StandInPlayerInventory(HumanEntity owner) {
			super(owner, 36, "Inventory");
		}

		@Override
		public HumanEntity getHolder() {
			return (HumanEntity) super.getHolder();
		}
	}

	// ---- small helpers ----

	private static ThreadFactory daemon(String name) {
		AtomicInteger n = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + " #" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
