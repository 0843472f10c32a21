// Stand-in for the Bukkit server API (org.bukkit.inventory.meta.ItemMeta): display name and lore of an item.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {

	boolean hasDisplayName();

	// The display name, or "" when there is none.
	String getDisplayName();

	// null or "" removes the name.
	void setDisplayName(String name);

	boolean hasLore();

	// A mutable copy of the lore, or null when there is none.
	List<String> getLore();

	// null or an empty list removes the lore.
	void setLore(List<String> lore);
}
