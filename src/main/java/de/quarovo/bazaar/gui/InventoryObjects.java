package de.quarovo.bazaar.gui;

import de.quarovo.nbtnexus.serde.ItemDeserializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.simpleyaml.configuration.ConfigurationSection;
import org.simpleyaml.configuration.file.YamlFile;

/**
 * The texts and items of the bazaar menus, read from the GUI file: each constant under its own
 * name, a text as a string, an item as a section with type, amount, name and lore.
 */
public enum InventoryObjects {

	// texts
	MAIN_TITLE(false),
	SUB_CATEGORY_TITLE(false),
	SUB_SUB_CATEGORY_TITLE(false),
	MANAGE_TITLE(false),
	BUY_ORDER_TITLE(false),
	NOT_AVAILABLE(false),
	SPREAD(false),

	// items
	BACKGROUND(true),
	CLOSE(true),
	BACK(true),
	VIEW_GRAPHS(true),
	SELL_INSTANTLY(true),
	BUY_INSTANTLY(true),
	CREATE_SELL_OFFER(true),
	CREATE_BUY_ORDER(true),
	MANAGE_ENQUIRIES(true),
	MANAGE_SELL_OFFER(true),
	MANAGE_BUY_ORDER(true),
	BUY_ORDER_TOP_ORDER(true),
	BUY_ORDER_OUTBID(true),
	BUY_ORDER_SPREAD(true);

	private final boolean item;
	private volatile String text;
	private volatile Map<String, Object> itemMap;

	InventoryObjects(boolean item) {
		this.item = item;
	}

	/**
	 * Reads every constant from the file. A missing text is logged and falls back to the
	 * constant's name.
	 */
	public static void load(YamlFile file) {
		final Logger logger = Bukkit.getLogger();
		for (InventoryObjects object : values()) {
			final String key = object.name();
			if (object.item) {
				final ConfigurationSection section = file.getConfigurationSection(key);
				object.itemMap = new LinkedHashMap<>(section.getValues(false));
			} else {
				final String value = file.getString(key);
				if (value == null && logger != null)
					logger.warning("gui: no text " + key);
				object.text = value == null ? key : value;
			}
		}
	}

	/**
	 * The text of a text constant.
	 */
	public String asString() {
		return text == null ? name() : text;
	}

	/**
	 * A fresh copy of the item each call, so placeholders can be filled in place.
	 */
	public ItemStack asItem() {
		if (!item || itemMap == null)
			throw new IllegalStateException(name() + " is not a loaded item");
		return ItemDeserializer.INSTANCE.deserializeItemStack(new LinkedHashMap<>(itemMap));
	}
}
