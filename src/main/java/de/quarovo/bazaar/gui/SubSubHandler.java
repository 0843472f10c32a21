/*
 * Opens the detail screen for one bazaar item, chosen by the GUI's cat and sub plus the given
 * subsub. The placeholder map is built off the main thread, including the count InventoryUtils
 * gives for the player and that item and the top order and offer counts. The inventory is then
 * built on the main thread from that map, and the highest order price and inventory count are
 * stored on the GUI before the trading modules are added.
 */
package de.quarovo.bazaar.gui;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.async.BazaarRunnable;
import de.quarovo.bazaar.core.Category;
import de.quarovo.minecraft.ItemStackUtils;
import de.quarovo.nbtnexus.InventoryUtils;
import de.quarovo.nbtnexus.serde.ItemDeserializer;

import java.util.Map;

import org.bukkit.Bukkit;

public final class SubSubHandler {

    /**
     * The thread hand-off works the same way as in the sub-category handler: main-thread calls are
     * moved to the plugin executor.
     */
    public final void openSubSub(BazaarIGUI igui, final int subsub) {
        if (Bukkit.isPrimaryThread()) {
            igui.plugin.execute(BazaarRunnable.of(igui.getId(), () -> openSubSub0(igui, subsub)));
            return;
        }
        openSubSub0(igui, subsub);
    }

    /**
     * The GUI type and subsub are set here, off the main thread and before the lookup. The cat and
     * sub already on the GUI select the item.
     */
    public void openSubSub0(BazaarIGUI igui, final int subsub) {
        igui.currentGUIType = InventoryType.SUBSUB;
        igui.subsub = subsub;
        // The stored original item is deserialized only so its count in the player's inventory can
        // be passed to the placeholder lookup.
        final Map<String, String> placeholder = igui.plugin.getCoreDAO().placeholderDAO().getSubSubPlaceholders(igui.getId(), igui.cat, igui.sub, subsub,
                InventoryUtils.countItemStack(igui.getPlayer(),
                        ItemDeserializer.INSTANCE.deserializeItemStack(Category.getCategory(igui.cat).getOriginal(igui.sub, subsub).getMap())),
                Category.getTopBuyOrdersCnt(), Category.getTopSellOffersCnt());
        Bukkit.getScheduler().runTask(igui.plugin, () -> openSubSubSync(igui, placeholder));
    }

    private void openSubSubSync(BazaarIGUI igui, Map<String, String> placeholder) {
        Category category = Category.getCategory(igui.cat);
        igui.newInventory(InventoryObjects.SUB_SUB_CATEGORY_TITLE.asString()
                .replace("%next%", ItemStackUtils.getDisplayName(category.getSubSubShow(igui.sub, igui.subsub)))
                .replace("%prev%", ItemStackUtils.getDisplayName(category.getSubShow(igui.sub))), BazaarIGUI.INVENTORY_SIZE_TWENTY_SEVEN);
        igui.clearInventoryItems();
        igui.setBackground(BazaarIGUI.INVENTORY_SIZE_TWENTY_SEVEN);
        igui.setItem(ItemDeserializer.INSTANCE.deserializeItemStack(category.getOriginal(igui.sub, igui.subsub).getMap()), 13);
        igui.setCloseItem(22);
        // When Double cannot parse the highest order price, price is set to 0.
        try {
            igui.price = Bazaar.round(Double.valueOf(placeholder.get("%orders_price_highest%")));
        } catch (NumberFormatException nfe) {
            igui.price = 0;
        }
        // There is no fallback here, so the map must hold an integer string for
        // %inventory_content%.
        igui.inventoryContent = Integer.valueOf(placeholder.get("%inventory_content%"));
        igui.addModule(new CreateSellOfferModule(igui)).setPlaceholder(placeholder).enable();
        igui.addModule(new CreateBuyOrderModule(igui)).setPlaceholder(placeholder).enable();
        igui.addModule(new BuyInstantlyModule(igui)).setPlaceholder(placeholder).enable();
        igui.addModule(new SellInstantlyModule(igui)).setPlaceholder(placeholder).enable();
        igui.addModule(new ViewGraphsModule(igui)).enable();
        // Back reopens the sub-category. If that sub-category holds a single item, its callback
        // opens the category instead, so the user is not taken straight back to this screen.
        igui.addModule(new BackModule(igui, 23, (ig) -> ig.openSubCategory(ig.sub, (bazaarIGUI, subsub1) -> bazaarIGUI.openCategory(bazaarIGUI.cat)))).enable();
        igui.open();
    }

}
