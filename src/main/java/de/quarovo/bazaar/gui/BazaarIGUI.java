package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.async.BazaarRunnable;
import de.quarovo.bazaar.core.Category;
import de.quarovo.bazaar.core.record.Record;
import de.quarovo.ithread.IThread;
import de.quarovo.minecraft.ItemStackUtils;
import de.quarovo.nbtnexus.InventoryUtils;
import de.quarovo.nbtnexus.serde.ItemDeserializer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The bazaar menus of one player. It holds where the player is in the market (category, sub,
 * sub-sub), the inventory open in front of them and the modules on its slots. Views are built
 * and opened on the main thread; the jobs behind clicks run off it.
 */
public class BazaarIGUI implements InventoryHolder {

	public static final int INVENTORY_SIZE_TWENTY_SEVEN = 27;
	public static final int INVENTORY_SIZE_FORTY_FIVE = 45;

	/**
	 * Keyed by player UUID and kept until remove or removeAll, so the market position outlives
	 * closing the menu.
	 */
	private static final Map<UUID, BazaarIGUI> GUIS = new ConcurrentHashMap<>();

	public final Bazaar plugin;
	/**
	 * Volatile: async jobs read the position while the main thread changes it.
	 */
	public volatile int cat = 1;
	public volatile int sub;
	public volatile int subsub;
	// The unit price instant selling uses: the highest buy order when the item view opened.
	public volatile double price;
	// How many of the item view's item the player held when the view opened.
	public volatile int inventoryContent;
	public volatile Record.TimeUnit time = Record.TimeUnit.HOUR;
	public volatile InventoryType currentGUIType;

	private final UUID id;
	// Only touched on the main thread: views are built there and clicks arrive there.
	private Inventory inventory;
	private Map<Integer, BazaarIGUIModule> modules = new HashMap<>();
	// The answer to a question asked by typed input; set off or on the main thread.
	private volatile Consumer<String> inputHandler;
	// One job per player at a time, so two quick clicks cannot both collect or cancel.
	private final Object jobLock = new Object();

	private BazaarIGUI(Bazaar plugin, UUID id) {
		this.plugin = plugin;
		this.id = id;
	}

	/**
	 * The menus of this player, created on first use.
	 */
	public static BazaarIGUI of(Bazaar plugin, Player player) {
		// computeIfAbsent keeps one instance per player even when two threads ask at once; the
		// plugin of the first call stays.
		return GUIS.computeIfAbsent(player.getUniqueId(), uuid -> new BazaarIGUI(plugin, uuid));
	}

	/**
	 * The menus of this player, or null when they never opened the bazaar.
	 */
	public static BazaarIGUI get(UUID id) {
		return GUIS.get(id);
	}

	/**
	 * Closes the open menus and forgets every player's menus: the plug-in is disabled.
	 */
	public static void removeAll() {
		for (BazaarIGUI igui : GUIS.values()) {
			final Player player = igui.getPlayer();
			// Only a bazaar menu is closed; any other open inventory is left alone.
			if (player != null && player.getOpenInventory().getTopInventory().getHolder() == igui)
				player.closeInventory();
		}
		GUIS.clear();
	}

	/**
	 * Forgets the menus of a player who left.
	 */
	public static BazaarIGUI remove(UUID id) {
		BazaarIGUI igui = GUIS.remove(id);
		// A pending question goes with the menus, so a later chat line finds no handler.
		if (igui != null)
			igui.inputHandler = null;
		return igui;
	}

	public UUID getId() {
		return id;
	}

	public Player getPlayer() {
		return Bukkit.getPlayer(id);
	}

	public int getCategory() {
		return cat;
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	/**
	 * A new, empty inventory with no modules; it is shown by {@link #open()}.
	 */
	public void newInventory(String title, int size) {
		inventory = Bukkit.createInventory(this, size, title);
		// The old view's modules go with it; click() also drops clicks on the old inventory.
		modules = new HashMap<>();
	}

	public void clearInventoryItems() {
		if (inventory != null)
			inventory.clear();
		modules.clear();
	}

	/**
	 * Fills every empty slot below size with the background item.
	 */
	public void setBackground(int size) {
		// Bounded by the real size too, so a size larger than the inventory cannot index past its
		// end.
		for (int i = 0; i < Math.min(size, inventory.getSize()); i++) {
			final ItemStack item = inventory.getItem(i);
			// Only empty or air slots get the background, so items placed earlier survive.
			if (item == null || item.getType().isAir())
				inventory.setItem(i, InventoryObjects.BACKGROUND.asItem());
		}
	}

	public void setCloseItem(int slot) {
		addModule(new CloseModule(this, slot)).enable();
	}

	/**
	 * Puts the module on its slot, replacing the one there.
	 */
	public <T extends BazaarIGUIModule> T addModule(T module) {
		// One module per slot; the replaced module gets no further clicks.
		modules.put(module.getSlot(), module);
		return module;
	}

	public void setItem(ItemStack item, int slot) {
		inventory.setItem(slot, item);
	}

	public ItemStack getItem(int slot) {
		// Null before any view exists or after closing, rather than failing.
		return inventory == null ? null : inventory.getItem(slot);
	}

	public void open() {
		final Player player = getPlayer();
		if (player == null || !player.isOnline() || inventory == null)
			return;
		player.openInventory(inventory);
	}

	public void closeAll() {
		// Forgetting the inventory first turns the close event's closed() call into a no-op, since
		// it compares against inventory.
		modules.clear();
		inventory = null;
		final Player player = getPlayer();
		if (player != null && player.isOnline())
			player.closeInventory();
	}

	/**
	 * The main menu at the given category.
	 */
	public void openCategory(int cat) {
		this.cat = cat;
		new MainHandler().openMain(this);
	}

	public void openSubCategory(int sub, BiConsumer<BazaarIGUI, Integer> onOneItem) {
		new SubHandler().openSub(this, sub, onOneItem);
	}

	public void openSubSubCategory(int subsub) {
		new SubSubHandler().openSubSub(this, subsub);
	}

	/**
	 * The list of the player's own buy orders and sell offers.
	 */
	public void openManage() {
		new ManageHandler().openManage(this);
	}

	/**
	 * Routes a click on a slot of the open bazaar inventory to the module there. Clicks on an
	 * inventory that is no longer the current one are dropped.
	 */
	void click(Inventory clicked, int slot, boolean rightClick, InventoryAction action) {
		// Identity check: a click arriving for an inventory a newer view replaced is dropped.
		if (clicked != inventory)
			return;
		final BazaarIGUIModule module = modules.get(slot);
		if (module == null)
			return;
		if (module.isEnabled())
			module.onClick(slot, rightClick, action);
		else
			module.onDisabledClick();
	}

	/**
	 * The player closed the current inventory (not one that a newer view replaced).
	 */
	void closed(Inventory closedInventory) {
		// Opening a new view closes the old one; without this check that close would wipe the new
		// view's modules.
		if (closedInventory != inventory)
			return;
		modules.clear();
		inventory = null;
	}

	/**
	 * Runs a job of this player off the main thread (directly when already off it), one at a
	 * time. A failure is logged and told to the player.
	 */
	public void async(Runnable job) {
		final Runnable guarded = () -> {
			synchronized (jobLock) {
				try {
					job.run();
				} catch (Throwable t) {
					// Catches Throwable so the player is told of any failure; the context records
					// the position for the log.
					IThread.setContext("BazaarIGUI.async", Arrays.asList(id, cat, sub, subsub, currentGUIType));
					IThread.onThrowable(Thread.currentThread(), t);
					message(plugin.getResponse().ERROR);
				}
			}
		};
		// From the main thread the job goes to the plugin's executor; off it the calling thread
		// runs it, waiting for the lock. synchronized is reentrant, so a job calling async again
		// does not deadlock.
		if (Bukkit.isPrimaryThread())
			plugin.execute(BazaarRunnable.of(id, guarded));
		else
			guarded.run();
	}

	/**
	 * Runs on the main thread: directly when already there, else as the next task.
	 */
	public void sync(Runnable task) {
		if (Bukkit.isPrimaryThread())
			task.run();
		else
			Bukkit.getScheduler().runTask(plugin, task);
	}

	/**
	 * The next line the player types answers; callers close the inventory so they can type.
	 */
	public void awaitInput(Consumer<String> handler) {
		this.inputHandler = handler;
	}

	/**
	 * Takes the pending question away, or null when none waits for an answer.
	 */
	public Consumer<String> takeInput() {
		// Taking clears the handler, so one question is answered at most once through here.
		final Consumer<String> handler = inputHandler;
		inputHandler = null;
		return handler;
	}

	/**
	 * Sends a message with placeholders replaced, given as pairs: key, value, key, value...
	 */
	public void message(String text, Object... replacements) {
		final Player player = getPlayer();
		if (player == null || text == null)
			return;
		// i + 1 < length skips a trailing key without a value; e.g. ("Got %amount%", "%amount%",
		// 3) gives "Got 3".
		for (int i = 0; i + 1 < replacements.length; i += 2)
			text = text.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
		player.sendMessage(text);
	}

	/**
	 * Reopens the item view of cat/sub/subsub, so its placeholders show the new state.
	 */
	public void refreshItemView(int cat, int sub, int subsub) {
		// cat and sub are set here because openSubSubCategory takes only subsub.
		this.cat = cat;
		this.sub = sub;
		openSubSubCategory(subsub);
	}

	/**
	 * Puts amount of the item into the player's inventory (main thread). What does not fit is
	 * logged and its count returned; callers check the free space first.
	 */
	public int give(ItemStack item, int amount) {
		final Player player = getPlayer();
		if (amount <= 0)
			return 0;
		// An offline player gets nothing: the whole amount counts as not given.
		final int lost = player == null ? amount : InventoryUtils.addItemStack(player, item, amount);
		if (lost > 0)
			plugin.getLogger().warning("Could not give " + lost + "x " + item.getType() + " to " + id);
		return lost;
	}

	/**
	 * Takes up to amount of the item from the player's inventory (main thread); returns how many.
	 */
	public int take(ItemStack item, int amount) {
		final Player player = getPlayer();
		if (player == null || amount <= 0)
			return 0;
		// The count actually removed, which can be fewer than amount.
		return InventoryUtils.removeItemStack(player, item, amount);
	}

	/**
	 * A fresh copy of the item traded at cat/sub/subsub.
	 */
	public static ItemStack getOriginal(int cat, int sub, int subsub) {
		// Deserialized anew on each call, so callers may change the stack freely.
		return ItemDeserializer.INSTANCE.deserializeItemStack(Category.getCategory(cat).getOriginal(sub, subsub).getMap());
	}

	/**
	 * The display name of the item traded at cat/sub/subsub, for messages.
	 */
	public static String getItemName(int cat, int sub, int subsub) {
		return ItemStackUtils.getDisplayName(Category.getCategory(cat).getSubSubShow(sub, subsub));
	}
}
