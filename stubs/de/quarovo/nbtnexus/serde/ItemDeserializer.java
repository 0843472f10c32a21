// Stand-in for the maker's de.quarovo.nbtnexus library: builds an ItemStack from a configuration map.
package de.quarovo.nbtnexus.serde;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemDeserializer {

	public static final ItemDeserializer INSTANCE = new ItemDeserializer();

	private ItemDeserializer() {
	}

	// Keys: type (Material name), amount (default 1), name (display name) and lore (list), both optional.
	public ItemStack deserializeItemStack(Map<String, Object> map) {
		Object type = map.get("type");
		Material material = type == null ? null : Material.matchMaterial(type.toString());
		if (material == null)
			throw new IllegalArgumentException("unknown item type: " + type);
		Object amount = map.get("amount");
		ItemStack item = new ItemStack(material, amount instanceof Number ? ((Number) amount).intValue()
				: amount == null ? 1 : Integer.parseInt(amount.toString().trim()));
		Object name = map.get("name");
		Object lore = map.get("lore");
		if (name != null || lore instanceof List) {
			ItemMeta meta = item.getItemMeta();
			if (name != null)
				meta.setDisplayName(name.toString());
			if (lore instanceof List) {
				List<String> lines = new ArrayList<>();
				for (Object line : (List<?>) lore)
					lines.add(String.valueOf(line));
				meta.setLore(lines);
			}
			item.setItemMeta(meta);
		}
		return item;
	}
}
