package de.quarovo.bazaar.core.record;

import de.quarovo.bazaar.core.record.Record.RecordDataType;
import de.quarovo.bazaar.core.record.Record.TimeUnit;
import de.quarovo.nbtnexus.serde.ItemDeserializer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.simpleyaml.configuration.ConfigurationSection;
import org.simpleyaml.configuration.file.YamlFile;

/**
 * The graphs file: the view's title (%prev%), the rows of a graph, per time unit how many units a
 * graph shows and the text for %period%, and per data type a volume item and a money item (name
 * with %period%, lore with %graph%). Time units and data types are written in lower case with
 * '-', e.g. "hour", "buy-instantly".
 */
public class GraphsConfiguration {

	private final String title;
	private final int yScale;
	private final EnumMap<TimeUnit, Integer> ranges = new EnumMap<>(TimeUnit.class);
	private final EnumMap<TimeUnit, String> periods = new EnumMap<>(TimeUnit.class);
	private final EnumMap<RecordDataType, Map<String, Object>> volumeItems = new EnumMap<>(RecordDataType.class);
	private final EnumMap<RecordDataType, Map<String, Object>> moneyItems = new EnumMap<>(RecordDataType.class);

	public GraphsConfiguration(final YamlFile file) {
		title = file.getString("title");
		// Any value below 1 becomes 1, so every graph keeps at least one row and shows at least
		// one unit.
		yScale = Math.max(1, file.getInt("y-scale"));
		for (TimeUnit unit : TimeUnit.values()) {
			// Keys are named like range.hour and period.day.
			ranges.put(unit, Math.max(1, file.getInt("range." + name(unit))));
			periods.put(unit, file.getString("period." + name(unit)));
		}
		for (RecordDataType type : RecordDataType.values()) {
			// Keys are named like items.buy-instantly.volume and items.buy-instantly.money.
			volumeItems.put(type, item(file, "items." + name(type) + ".volume"));
			moneyItems.put(type, item(file, "items." + name(type) + ".money"));
		}
	}

	/**
	 * The item's keys (type, amount, name, lore); built once here so that a broken item shows
	 * at start.
	 */
	private static Map<String, Object> item(final YamlFile file, final String path) {
		ConfigurationSection section = file.getConfigurationSection(path);
		if (section == null)
			throw new IllegalArgumentException("The graphs configuration lacks " + path);
		// Copies only the top-level values. The call below only proves that the item builds; its
		// result is dropped.
		Map<String, Object> map = new HashMap<>(section.getValues(false));
		ItemDeserializer.INSTANCE.deserializeItemStack(map);
		return map;
	}

	private static String name(final Enum<?> constant) {
		return constant.name().toLowerCase().replace('_', '-');
	}

	public String getTitle() {
		return title;
	}

	public int getYScale() {
		return yScale;
	}

	public int getRange(final TimeUnit unit) {
		// Never null, since the constructor fills every TimeUnit, so the unboxing cannot fail.
		return ranges.get(unit);
	}

	public String getPeriod(final TimeUnit unit) {
		return periods.get(unit);
	}

	/**
	 * A new item on every call: the graphs view fills in its placeholders in place.
	 */
	public ItemStack getVolumeItem(final RecordDataType type) {
		return ItemDeserializer.INSTANCE.deserializeItemStack(volumeItems.get(type));
	}

	public ItemStack getMoneyItem(final RecordDataType type) {
		return ItemDeserializer.INSTANCE.deserializeItemStack(moneyItems.get(type));
	}

}
