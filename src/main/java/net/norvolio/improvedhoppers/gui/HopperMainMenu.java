/*
 * Builds and serves the root hopper configuration menu, a 27-slot inventory whose holder is the
 * menu object itself. The static open methods construct the menu, which composes its title and
 * renders its buttons immediately, then show it to the player with a click sound. onClick maps the
 * three button slots to the filter, experience and settings menus and the close slot to closing
 * the inventory. The optional material focus given at open time is kept only so it can be passed
 * through to the filter menu.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.Collections;
import java.util.List;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Root configuration menu offering shortcuts to item filters and experience settings.
 */
public class HopperMainMenu implements InventoryHolder {
    private static final int SIZE = 27;
    private static final int BTN_FILTERS = 11;
    private static final int BTN_EXPERIENCE = 13;
    private static final int BTN_SETTINGS = 15;
    private static final int BTN_CLOSE = 26;

    private final HopperNode node;
    private final MessageService messages;
    private final Inventory inv;
    private final Material filterFocus;

    private HopperMainMenu(HopperNode node, Material filterFocus) {
        this.node = node;
        this.filterFocus = filterFocus;
        this.messages = ImprovedHoppers.get().getMessageService();
        // A missing or blank shared title falls back to the configured gui.title, and then to a
        // built-in default, so the inventory never gets an empty base title.
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        String title = baseTitle;
        // The node name is added only when it has non-blank text. A hopper named "Smelter" with no
        // matching message key gets the base title followed by the colored "- Smelter" fallback
        // suffix.
        if (node.getName() != null && !node.getName().trim().isEmpty()) {
            String named = messages != null ? messages.get("hopper-main-menu.title.named", "name", node.getName()) : null;
            if (named == null || named.trim().isEmpty()) {
                named = Text.color("&7- &9" + node.getName());
            }
            title = baseTitle + " " + named;
        }
        // Passing this as the holder lets the inventory's getHolder() return this menu, which
        // tells these inventories apart from ordinary ones.
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    public static void open(Player p, HopperNode node) { open(p, node, null); }

    public static void open(Player p, HopperNode node, Material focus) {
        HopperMainMenu m = new HopperMainMenu(node, focus);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override
    public Inventory getInventory() { return inv; }

    /**
     * Slots that are not one of the four buttons, such as the decorative panes, are ignored.
     */
    public void onClick(Player p, int slot) {
        if (slot == BTN_FILTERS) {
            HopperMenu.open(p, node, filterFocus);
        } else if (slot == BTN_EXPERIENCE) {
            ExperienceMenu.open(p, node);
        } else if (slot == BTN_SETTINGS) {
            SettingsMenu.open(p, node);
        } else if (slot == BTN_CLOSE) {
            p.closeInventory();
        }
    }

    /**
     * Order matters: every slot is filled with blue panes first, then the corner slots are
     * overwritten with accent panes and the button slots with icons.
     */
    private void render() {
        inv.clear();
        ItemStack blue = MaterialCompat.coloredPane(DyeColor.BLUE);
        ItemStack orange = MaterialCompat.coloredPane(DyeColor.ORANGE);
        ItemStack red = MaterialCompat.coloredPane(DyeColor.RED);

        fillEmptyWith(blue);
        inv.setItem(0, HopperMenu.pane(orange, " "));
        inv.setItem(8, HopperMenu.pane(orange, " "));
        inv.setItem(18, HopperMenu.pane(orange, " "));
        inv.setItem(SIZE - 1, HopperMenu.pane(red, " "));

        ItemStack experienceIcon = MaterialCompat.experienceBottleIcon();
        ItemStack comparatorIcon = MaterialCompat.comparatorIcon();

        inv.setItem(BTN_FILTERS, HopperMenu.icon(Material.HOPPER,
                message("hopper-main-menu.buttons.filters.name"),
                messageList("hopper-main-menu.buttons.filters.lore")));
        inv.setItem(BTN_EXPERIENCE, HopperMenu.icon(experienceIcon,
                message("hopper-main-menu.buttons.experience.name"),
                messageList("hopper-main-menu.buttons.experience.lore")));
        inv.setItem(BTN_SETTINGS, HopperMenu.icon(comparatorIcon,
                message("hopper-main-menu.buttons.settings.name"),
                messageList("hopper-main-menu.buttons.settings.lore")));
        inv.setItem(BTN_CLOSE, HopperMenu.icon(Material.BARRIER,
                message("hopper-main-menu.buttons.close.name"),
                messageList("hopper-main-menu.buttons.close.lore")));
    }

    /**
     * Only null slots are filled, so anything already placed is kept. After clear() this covers
     * all 27 slots.
     */
    private void fillEmptyWith(ItemStack base) {
        for (int i = 0; i < SIZE; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, HopperMenu.pane(base, " "));
        }
    }

    /**
     * Returns an empty string, never null, when there is no message service or the key has no
     * value. Icon builders can therefore use the result directly.
     */
    private String message(String path, Object... placeholders) {
        if (messages == null) return "";
        String value = placeholders == null || placeholders.length == 0 ? messages.get(path) : messages.get(path, placeholders);
        return value != null ? value : "";
    }

    /**
     * Mirrors message for multi-line lore, giving an empty list in the same missing cases.
     */
    private List<String> messageList(String path, Object... placeholders) {
        if (messages == null) return Collections.emptyList();
        List<String> list = placeholders == null || placeholders.length == 0 ? messages.getList(path) : messages.getList(path, placeholders);
        return list != null ? list : Collections.emptyList();
    }
}
