/*
 * Module in slot 24 of the item detail screen that opens a graph screen. A click sets the period
 * to hours. Then, off the main thread, it submits two statistics tasks for each record data type,
 * one for volume and one for money, waits up to five seconds for each and builds one item per
 * graph. The screen is rebuilt on the main thread with a nested GraphModule per item. Clicking any
 * graph moves igui.time to the next period and repeats the whole fetch. On failure the player gets
 * a message and the GUI closes.
 */
package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.async.BazaarCallable;
import de.quarovo.bazaar.async.BazaarRunnable;
import de.quarovo.bazaar.core.Category;
import de.quarovo.bazaar.core.record.Record;
import de.quarovo.ithread.IThread;
import de.quarovo.minecraft.ItemStackUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

public class ViewGraphsModule extends BazaarIGUIModule {

	private static final int SLOT = 24;
	
	public ViewGraphsModule(BazaarIGUI igui) {
		super(igui, "VIEW_GRAPHS_MODULE", SLOT);
	}

	@Override
	protected void onEnable() {
		igui.setItem(InventoryObjects.VIEW_GRAPHS.asItem(), SLOT);
		onUpdate();
	}

	@Override
	protected void onDisabledClick() {
		
	}

	@Override
	protected void onClick(int clickedSlot, boolean rightClick, InventoryAction action) {
		// Opening from the detail screen always starts at the HOUR period.
		igui.time = Record.TimeUnit.HOUR;
		viewGraphs(igui);
	}
	
	private void viewGraphs(BazaarIGUI igui) {
		if (Bukkit.isPrimaryThread()) {
			igui.plugin.execute(BazaarRunnable.of(igui.getId(), () -> viewGraphs0(igui)));
			return;
		}
		viewGraphs0(igui);
	}

	/**
	 * Runs on the plugin executor tagged with the GUI id. Range and y-scale come from the graphs
	 * configuration for the given period.
	 */
	private Future<ArrayList<String>> getStatistic(BazaarIGUI igui, Record.RecordDataType type, boolean money, int cat, int sub, int subsub, Record.TimeUnit time) {
		return igui.plugin.execute(BazaarCallable.of(igui.getId(), () -> igui.plugin.getCoreDAO().statisticsDAO().getStatisticsOf(time,
				igui.plugin.getGraphsConfiguration().getRange(time), type, money,
				igui.plugin.getGraphsConfiguration().getYScale(), cat, sub, subsub)));
	}
	
	private void viewGraphs0(BazaarIGUI igui) {
		// Every task is submitted before any is awaited. Index 0 holds the volume graph (money
		// false) and index 1 the money graph.
		Map<Record.RecordDataType, Future<?>[]> statistics = new HashMap<>();
		
		for(Record.RecordDataType type : Record.RecordDataType.values())
			statistics.put(type, new Future[] {
					getStatistic(igui, type, false, igui.cat, igui.sub, igui.subsub, igui.time),
					getStatistic(igui, type, true, igui.cat, igui.sub, igui.subsub, igui.time)
			});
		
		Map<String, String> placeholder = new HashMap<>();
		placeholder.put("%period%", igui.plugin.getGraphsConfiguration().getPeriod(igui.time));
		
		Map<Integer, ItemStack> items = new HashMap<>();
		
		try {
			for(Record.RecordDataType type : statistics.keySet()) {
				// Each get waits at most five seconds. A timeout, an interrupt or a failed task
				// lands in the catch below.
				ArrayList<String> volumeG = (ArrayList<String>) statistics.get(type)[0].get(5, TimeUnit.SECONDS);
				ArrayList<String> moneyG = (ArrayList<String>) statistics.get(type)[1].get(5, TimeUnit.SECONDS);
				// A null graph is reported through IThread, with the item coordinates, the type
				// and both lists as context. It is then replaced by an empty list so its item is
				// still built.
				if(volumeG == null || moneyG == null) {
					igui.plugin.getLogger().info("");
					IThread.setContext(Thread.currentThread().getStackTrace()[1].getMethodName(), Arrays.asList(Arrays.asList(igui.cat, igui.sub, igui.subsub), type, moneyG, volumeG));
					IThread.onThrowable(Thread.currentThread(), new IllegalStateException("null graph"));
					if(moneyG == null)
						moneyG = new ArrayList<>();
					if(volumeG == null)
						volumeG = new ArrayList<>();
				}
				// Type ordinal n puts volume in slot 10 + 2n and money in slot 19 + 2n, so ordinal
				// 1 gives slots 12 and 21.
				items.put(10 + type.ordinal() * 2, setPlaceholder(igui.plugin.getGraphsConfiguration().getVolumeItem(type), volumeG, 
						placeholder));
				items.put(19 + type.ordinal() * 2, setPlaceholder(igui.plugin.getGraphsConfiguration().getMoneyItem(type), moneyG, 
						placeholder));
			}
		} catch (Exception ex) {
			// The GUI is closed through the scheduler because this code runs off the main thread.
			igui.getPlayer().sendMessage("§cSomething went wrong!");
			Bukkit.getScheduler().runTask(igui.plugin, () -> {
				igui.closeAll();
			});
			IThread.onThrowable(Thread.currentThread(), ex);
			return;
		}

		// The screen is only scheduled once every item is built.
		Bukkit.getScheduler().runTask(igui.plugin, () -> viewGraphsSync(igui, items));
	}
	
	private void viewGraphsSync(BazaarIGUI igui, Map<Integer, ItemStack> items){
		igui.newInventory(igui.plugin.getGraphsConfiguration().getTitle().replace("%prev%", ItemStackUtils.getDisplayName(Category.getCategory(igui.cat).getSubSubShow(igui.sub, igui.subsub))), BazaarIGUI.INVENTORY_SIZE_FORTY_FIVE);
		igui.clearInventoryItems();
		igui.setBackground(BazaarIGUI.INVENTORY_SIZE_FORTY_FIVE);
		for(Map.Entry<Integer, ItemStack> entry : items.entrySet())
			igui.addModule(new GraphModule(igui, entry.getValue(), entry.getKey())).enable();
		// Back rebuilds the detail screen for the current subsub.
		igui.addModule(new BackModule(igui, 41, (ig) -> ig.openSubSubCategory(igui.subsub))).enable();
		igui.addModule(new CloseModule(igui, 40)).enable();
		igui.open();
	}
	
	/**
	 * Changes the graph list in place and overwrites %graph% in the shared map on each call. An
	 * empty graph becomes one blank line. Each line gets the §7 prefix, and the lines are joined
	 * with newlines. The display name's %period% is replaced in its own step.
	 */
	private ItemStack setPlaceholder(ItemStack item, ArrayList<String> graph, Map<String, String> placeholder) {
		if(graph.isEmpty())
			graph.add("");
		for(int i = 0; i < graph.size(); i++)
			graph.set(i, "§7" + graph.get(i));
		placeholder.put("%graph%", String.join("\n", graph));
		ItemStackUtils.replacePlaceholder(item, placeholder);
		ItemStackUtils.setDisplayname(item, ItemStackUtils.getDisplayName(item).replace("%period%", placeholder.get("%period%")));
		return item;
	}
	
	class GraphModule extends BazaarIGUIModule {

		private final ItemStack item;
		private final int slot;

		public GraphModule(BazaarIGUI igui, ItemStack item, int slot) {
			super(igui, "GRAPH_MODULE", slot);
			this.slot = slot;
			this.item = item;
		}

		@Override
		protected void onEnable() {
			igui.setItem(item, slot);
			onUpdate();
		}

		@Override
		protected void onDisabledClick() {
			
		}

		@Override
		protected void onClick(int clickedSlot, boolean rightClick, InventoryAction action) {
			// Cycles through the first four TimeUnit values: ordinal 3 wraps to 0, so no later
			// value is reached.
			igui.time = Record.TimeUnit.values()[(igui.time.ordinal() + 1) % 4];
			viewGraphs(igui);
		}
		
	}

}
