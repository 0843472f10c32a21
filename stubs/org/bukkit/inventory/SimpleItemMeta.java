// Stand-in for the Bukkit server API: the one ItemMeta implementation of the stand-in (name and lore only).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

final class SimpleItemMeta implements ItemMeta {

	private String displayName;
	private List<String> lore;

	@Override
	public boolean hasDisplayName() {
		return displayName != null;
	}

	@Override
	public String getDisplayName() {
		return displayName == null ? "" : displayName;
	}

	@Override
	public void setDisplayName(String name) {
		displayName = name == null || name.isEmpty() ? null : name;
	}

	@Override
	public boolean hasLore() {
		return lore != null;
	}

	@Override
	public List<String> getLore() {
		return lore == null ? null : new ArrayList<>(lore);
	}

	@Override
	public void setLore(List<String> lore) {
		this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
	}

	boolean isEmpty() {
		return displayName == null && lore == null;
	}

	@Override
	public SimpleItemMeta clone() {
		SimpleItemMeta copy = new SimpleItemMeta();
		copy.displayName = displayName;
		copy.lore = lore == null ? null : new ArrayList<>(lore);
		return copy;
	}

	/**
	 * Only name and lore count toward equality; Bukkit's item meta also compares enchantments,
	 * flags and other properties.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SimpleItemMeta))
			return false;
		SimpleItemMeta other = (SimpleItemMeta) o;
		return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore);
	}

	@Override
	public int hashCode() {
		return Objects.hash(displayName, lore);
	}
}
