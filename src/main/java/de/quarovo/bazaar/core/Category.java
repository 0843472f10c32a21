package de.quarovo.bazaar.core;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.nbtnexus.serde.ItemDeserializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.simpleyaml.configuration.ConfigurationSection;
import org.simpleyaml.configuration.file.YamlFile;

/**
 * A category of the bazaar: its sub-categories, their items (the sub-sub-categories) and the two
 * trees of enquiries of every item. Categories, subs and subsubs are numbered from 1. Every
 * category has trees for every sub and subsub up to the highest numbers of all categories, so
 * that loops over those numbers find a tree everywhere.
 */
public abstract class Category {

	/**
	 * load replaces the whole array at once, and readers copy it into a local, so each reader sees
	 * either the old set or the new one.
	 */
	private static volatile DefaultCategory[] categories = new DefaultCategory[0];
	/**
	 * These are written before categories in load, so a reader who sees the new categories also
	 * sees their maxima.
	 */
	private static volatile int maxSubCategories;
	private static volatile int maxSubSubCategories;

	private final int id;
	private final ItemStack icon;
	/**
	 * [sub - 1], null where the category has no such sub
	 */
	private final ItemStack[] subShows;
	/**
	 * [sub - 1][subsub - 1], null where there is no such item
	 */
	private final ItemStack[][] subSubShows;
	/**
	 * Both use the [sub - 1][subsub - 1] layout, with null or 0 where there is no item.
	 */
	private final OriginalItem[][] originals;
	private final double[][] defaultPrices;
	/**
	 * A tree is created in every slot, even where no item is configured.
	 */
	private final SelfBalancingBST[][] buyOrders;
	private final SelfBalancingBST[][] sellOffers;

	Category(int id, ItemStack icon, ItemStack[] subShows, ItemStack[][] subSubShows, OriginalItem[][] originals,
			double[][] defaultPrices) {
		this.id = id;
		this.icon = icon;
		this.subShows = subShows;
		this.subSubShows = subSubShows;
		this.originals = originals;
		this.defaultPrices = defaultPrices;
		// read sizes every category to the global maxima, so all of them get the same grid of
		// trees.
		this.buyOrders = new SelfBalancingBST[subShows.length][];
		this.sellOffers = new SelfBalancingBST[subShows.length][];
		for (int sub = 0; sub < subShows.length; sub++) {
			buyOrders[sub] = new SelfBalancingBST[subSubShows[sub].length];
			sellOffers[sub] = new SelfBalancingBST[subSubShows[sub].length];
			for (int subsub = 0; subsub < subSubShows[sub].length; subsub++) {
				buyOrders[sub][subsub] = new SelfBalancingBST(EnquiryType.BUY_ORDER);
				sellOffers[sub][subsub] = new SelfBalancingBST(EnquiryType.SELL_OFFER);
			}
		}
	}

	/**
	 * Reads the categories file: under "categories" each category by its number with an "icon"
	 * item and "subs"; each sub by its number with a "show" item and "subsubs"; each subsub by its
	 * number with a "show" item, the "original" item that is traded and a "default-price". Items
	 * are maps of type, amount, name and lore. The categories must be numbered 1 to n; subs and
	 * subsubs may leave numbers out. Loading replaces every category, and with it every tree.
	 */
	public static void load(YamlFile file) {
		final ConfigurationSection section = file.getConfigurationSection("categories");
		if (section == null)
			throw new IllegalArgumentException("no categories in " + file.getFilePath());
		// numbered rejects keys that are not numbers or are below 1.
		final TreeMap<Integer, ConfigurationSection> cats = numbered(section);
		int maxSub = 0;
		int maxSubSub = 0;
		for (ConfigurationSection cat : cats.values()) {
			final TreeMap<Integer, ConfigurationSection> subs = numbered(section(cat, "subs"));
			// Sub numbers may have gaps. For example, subs 1 and 4 give a maxSub of 4, with slots
			// 2 and 3 left null.
			maxSub = Math.max(maxSub, subs.isEmpty() ? 0 : subs.lastKey());
			for (ConfigurationSection sub : subs.values()) {
				final TreeMap<Integer, ConfigurationSection> subsubs = numbered(section(sub, "subsubs"));
				maxSubSub = Math.max(maxSubSub, subsubs.isEmpty() ? 0 : subsubs.lastKey());
			}
		}
		// The numbers are distinct and above 0, so the highest being the count means 1 to n.
		if (!cats.isEmpty() && cats.lastKey() != cats.size())
			throw new IllegalArgumentException("categories must be numbered 1 to " + cats.size());
		// Every category is built before any static field changes, so a file that fails to load
		// leaves the previous categories in place.
		final DefaultCategory[] loaded = new DefaultCategory[cats.size()];
		for (Map.Entry<Integer, ConfigurationSection> cat : cats.entrySet())
			loaded[cat.getKey() - 1] = read(cat.getKey(), cat.getValue(), maxSub, maxSubSub);
		maxSubCategories = maxSub;
		maxSubSubCategories = maxSubSub;
		categories = loaded;
	}

	private static DefaultCategory read(int id, ConfigurationSection cat, int maxSub, int maxSubSub) {
		final ItemStack[] subShows = new ItemStack[maxSub];
		final ItemStack[][] subSubShows = new ItemStack[maxSub][maxSubSub];
		final OriginalItem[][] originals = new OriginalItem[maxSub][maxSubSub];
		final double[][] defaultPrices = new double[maxSub][maxSubSub];
		for (Map.Entry<Integer, ConfigurationSection> sub : numbered(section(cat, "subs")).entrySet()) {
			final int s = sub.getKey() - 1;
			subShows[s] = item(sub.getValue(), "show");
			for (Map.Entry<Integer, ConfigurationSection> subsub : numbered(section(sub.getValue(), "subsubs"))
					.entrySet()) {
				final int ss = subsub.getKey() - 1;
				subSubShows[s][ss] = item(subsub.getValue(), "show");
				// A subsub without an "original" section stops the load.
				originals[s][ss] = new OriginalItem(section(subsub.getValue(), "original").getValues(false));
				// A missing default-price is stored as 0.
				defaultPrices[s][ss] = subsub.getValue().getDouble("default-price", 0d);
			}
		}
		return new DefaultCategory(id, item(cat, "icon"), subShows, subSubShows, originals, defaultPrices);
	}

	private static ConfigurationSection section(ConfigurationSection parent, String path) {
		final ConfigurationSection section = parent.getConfigurationSection(path);
		if (section == null)
			throw new IllegalArgumentException("'" + path + "' missing in " + parent.getCurrentPath());
		return section;
	}

	/**
	 * @return the sections under the numbered keys, by number
	 */
	private static TreeMap<Integer, ConfigurationSection> numbered(ConfigurationSection parent) {
		final TreeMap<Integer, ConfigurationSection> map = new TreeMap<>();
		// Only the direct children are read; the deeper levels are read by the callers.
		for (String key : parent.getKeys(false)) {
			final int number;
			try {
				number = Integer.parseInt(key);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("'" + key + "' in " + parent.getCurrentPath() + " is not a number");
			}
			if (number <= 0)
				throw new IllegalArgumentException("'" + key + "' in " + parent.getCurrentPath() + " is below 1");
			// A numbered key that holds a plain value rather than a section fails here.
			map.put(number, section(parent, key));
		}
		return map;
	}

	private static ItemStack item(ConfigurationSection parent, String path) {
		return ItemDeserializer.INSTANCE.deserializeItemStack(section(parent, path).getValues(false));
	}

	public static Category getCategory(int cat) {
		final DefaultCategory[] cats = categories;
		// The check and the lookup both use the same local copy of the array.
		if (cat <= 0 || cat > cats.length)
			throw new IllegalArgumentException("no category " + cat + " (1 to " + cats.length + ")");
		return cats[cat - 1];
	}

	public static int maxCategories() {
		return categories.length;
	}

	/**
	 * @return the highest sub number of all categories
	 */
	public static int maxSubCategories() {
		return maxSubCategories;
	}

	/**
	 * @return the highest subsub number of all subs
	 */
	public static int maxSubSubCategories() {
		return maxSubSubCategories;
	}

	/**
	 * @return {cat, sub, subsub} of the item traded that is similar to this one, or null
	 */
	public static Integer[] match(ItemStack item) {
		if (item == null || item.getType().isAir())
			return null;
		// The first similar original wins, by category, then sub, then subsub. isSimilar ignores
		// the stack size, so any amount matches.
		for (Category category : categories)
			for (int sub = 0; sub < category.originals.length; sub++)
				for (int subsub = 0; subsub < category.originals[sub].length; subsub++) {
					final OriginalItem original = category.originals[sub][subsub];
					if (original != null && original.item.isSimilar(item))
						return new Integer[] { category.id, sub + 1, subsub + 1 };
				}
		return null;
	}

	/**
	 * @return how many price levels of buy orders the item view lists, empty for none
	 */
	public static Optional<Integer> getTopBuyOrdersCnt() {
		return getTopCnt("enquiry.top-buy-orders");
	}

	/**
	 * @return how many price levels of sell offers the item view lists, empty for none
	 */
	public static Optional<Integer> getTopSellOffersCnt() {
		return getTopCnt("enquiry.top-sell-offers");
	}

	private static Optional<Integer> getTopCnt(String path) {
		// A missing key, 0 or a negative value all mean the list is not shown.
		final int cnt = JavaPlugin.getPlugin(Bazaar.class).getYamlConfig().getInt(path, 0);
		return cnt > 0 ? Optional.of(cnt) : Optional.empty();
	}

	public ItemStack getIcon() {
		// Callers get a clone, so changing it leaves the stored icon alone.
		return icon.clone();
	}

	public SelfBalancingBST getBuyOrders(int sub, int subsub) {
		return getEnquiries(EnquiryType.BUY_ORDER, sub, subsub);
	}

	public SelfBalancingBST getSellOffers(int sub, int subsub) {
		return getEnquiries(EnquiryType.SELL_OFFER, sub, subsub);
	}

	public SelfBalancingBST getEnquiries(EnquiryType type, int sub, int subsub) {
		// The bounds are the global maxima, not this category's. An item that is not configured
		// still gives an empty tree.
		if (sub <= 0 || sub > maxSubCategories || subsub <= 0 || subsub > maxSubSubCategories)
			throw new IllegalArgumentException("no item " + sub + "/" + subsub + " in category " + id);
		return (type == EnquiryType.BUY_ORDER ? buyOrders : sellOffers)[sub - 1][subsub - 1];
	}

	public boolean existEnquiries(EnquiryType type, int sub, int subsub) {
		return getEnquiries(type, sub, subsub).getRoot() != null;
	}

	/**
	 * @return the configured price of the item, 0 where there is none
	 */
	public double getDefaultPrice(int sub, int subsub) {
		return exists(sub, subsub) ? defaultPrices[sub - 1][subsub - 1] : 0d;
	}

	/**
	 * @return the item shown for the sub, or null where the category has no such sub
	 */
	public ItemStack getSubShow(int sub) {
		// A sub beyond this category's array, or one left out of the file, gives null.
		return sub <= 0 || sub > subShows.length || subShows[sub - 1] == null ? null : subShows[sub - 1].clone();
	}

	/**
	 * @return the item shown for the subsub, or null where there is no such item
	 */
	public ItemStack getSubSubShow(int sub, int subsub) {
		return exists(sub, subsub) ? subSubShows[sub - 1][subsub - 1].clone() : null;
	}

	/**
	 * @return the item traded there, or null where there is no such item
	 */
	public OriginalItem getOriginal(int sub, int subsub) {
		return exists(sub, subsub) ? originals[sub - 1][subsub - 1] : null;
	}

	private boolean exists(int sub, int subsub) {
		// A subsub counts as an item only where its show item was read.
		return sub > 0 && sub <= subSubShows.length && subsub > 0 && subsub <= subSubShows[sub - 1].length
				&& subSubShows[sub - 1][subsub - 1] != null;
	}

	/**
	 * The item traded in a subsub as the map it was read from, for the ItemDeserializer.
	 */
	public static final class OriginalItem {

		private final Map<String, Object> map;
		private final ItemStack item;

		OriginalItem(Map<String, Object> map) {
			// The map is copied and wrapped, so later changes to the source map do not reach it.
			this.map = Collections.unmodifiableMap(new HashMap<>(map));
			// The item is built from a copy, so the deserializer cannot change the stored map.
			this.item = ItemDeserializer.INSTANCE.deserializeItemStack(getMap());
		}

		/**
		 * @return a copy of the map: type, amount, name and lore
		 */
		public Map<String, Object> getMap() {
			final Map<String, Object> copy = new HashMap<>(map);
			// The lore list is copied too, so a caller editing the lore leaves the stored list
			// alone.
			if (copy.get("lore") instanceof List)
				copy.put("lore", new ArrayList<>((List<?>) copy.get("lore")));
			return copy;
		}
	}
}
