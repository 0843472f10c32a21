/*
 * Opens a sub-category screen of the bazaar GUI in two phases: the item lookup runs off the
 * server's main thread, then the inventory is built on the main thread through the Bukkit
 * scheduler. When the sub-category holds exactly one non-null item, no screen is built and the
 * callback gets that item's 1-based index instead.
 */
package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.async.BazaarRunnable;
import de.quarovo.bazaar.core.Category;
import de.quarovo.minecraft.ItemStackUtils;

import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class SubHandler {

    /**
     * On the primary thread the work goes to the plugin's executor, tagged with the GUI id, and
     * this returns at once. On any other thread it runs inline.
     */
    public void openSub(BazaarIGUI igui, int sub, BiConsumer<BazaarIGUI, Integer> onOneItem) {
        if (Bukkit.isPrimaryThread()) {
            igui.plugin.execute(BazaarRunnable.of(igui.getId(), () -> openSub0(igui, sub, onOneItem)));
            return;
        }
        openSub0(igui, sub, onOneItem);
    }

    private void openSub0(BazaarIGUI igui, int sub, BiConsumer<BazaarIGUI, Integer> onOneItem) {
        final ItemStack[] subSubItems = igui.plugin.getCoreDAO().getItemDAO().getSubSubItems(igui.cat, sub);
        // cnt counts the non-null entries and pos ends as the index of the last one, which is the
        // only one when cnt is 1.
        int cnt = 0;
        int pos = 0;
        for (int i = 0; i < subSubItems.length; i++) {
            if (subSubItems[i] == null)
                continue;
            ++cnt;
            pos = i;
        }
        // Example: entries [null, X, null] give cnt 1 and pos 1, so the callback gets 2. Zero
        // items, or two or more, fall through to building the screen.
        if (cnt == 1) {
            igui.sub = sub;
            onOneItem.accept(igui, pos + 1);
            return;
        }
        Bukkit.getScheduler().runTask(igui.plugin, () -> openSubSync(igui, subSubItems, sub));
    }

    private void openSubSync(BazaarIGUI igui, ItemStack[] subSubItems, int sub) {
        igui.currentGUIType = InventoryType.SUB;
        igui.sub = sub;
        Category category = Category.getCategory(igui.cat);
        // The %prev% name comes from template slot (category - 1) * 9, so category 2 reads slot 9.
        igui.newInventory(InventoryObjects.SUB_CATEGORY_TITLE.asString()
                .replace("%next%", ItemStackUtils.getDisplayName(category.getSubShow(igui.sub)))
                .replace("%prev%", ItemStackUtils.getDisplayName(igui.plugin.getTemplate().getContents()[(igui.getCategory() - 1) * 9])), BazaarIGUI.INVENTORY_SIZE_TWENTY_SEVEN);
        igui.clearInventoryItems();
        igui.setBackground(BazaarIGUI.INVENTORY_SIZE_TWENTY_SEVEN);
        igui.setCloseItem(22);
        // Only the first nine entries are read, so subSubItems needs at least nine elements. Null
        // or AIR entries leave their slot empty, and entry i goes to slot i + 9 with subsub id i +
        // 1.
        for (int subsub = 0; subsub < 9; ++subsub) {
            final ItemStack item = subSubItems[subsub];
            if (item == null || item.getType() == Material.AIR)
                continue;
            igui.addModule(new CategoryModule(igui, subsub + 9, igui.cat, igui.sub, subsub + 1, false, item)).enable();
        }
        igui.addModule(new BackModule(igui, 23, (ig) -> ig.openCategory(ig.cat))).enable();
        igui.open();
    }
}
