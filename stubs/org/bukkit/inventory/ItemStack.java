// Stand-in for the Bukkit server API (org.bukkit.inventory.ItemStack): material, amount and meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

	private Material type;
	private int amount;
	// null when the item has no name and no lore
	private SimpleItemMeta meta;

	public ItemStack(Material type, int amount) {
		this.type = Objects.requireNonNull(type, "type");
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getMaxStackSize() {
		return type.getMaxStackSize();
	}

	// A copy of the meta; never null.
	public ItemMeta getItemMeta() {
		// Air gets a meta here too, while Bukkit gives null for air.
		return meta == null ? new SimpleItemMeta() : meta.clone();
	}

	// Stores a copy; null (or a meta without name and lore) removes it.
	public boolean setItemMeta(ItemMeta itemMeta) {
		SimpleItemMeta m = (SimpleItemMeta) itemMeta;
		meta = m == null || m.isEmpty() ? null : m.clone();
		return true;
	}

	// Same material and same meta; the amount does not count.
	public boolean isSimilar(ItemStack stack) {
		if (stack == null)
			return false;
		if (stack == this)
			return true;
		return type == stack.type && Objects.equals(meta, stack.meta);
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack copy = (ItemStack) super.clone();
			copy.meta = meta == null ? null : meta.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
