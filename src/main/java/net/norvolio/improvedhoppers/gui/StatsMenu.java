/*
 * Shows a hopper node's recent throughput in a 54-slot chest inventory. It draws seven orange pane
 * bars for the last seven minutes, a paper icon with the total items moved, and a barrier that
 * returns to the main hopper menu. open builds the menu, and its constructor resolves the title
 * and draws everything once through render; open then shows the menu to the player with a click
 * sound. The menu is the holder of its own inventory, and onClick receives slot numbers from
 * outside, where only the back slot acts. Each text comes from the message service when that
 * yields a non-blank value, otherwise from a built-in fallback.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.tasks.StatsTracker;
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
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StatsMenu implements InventoryHolder {
    /**
     * Six rows of nine slots.
     */
    private static final int SIZE = 54;
    /**
     * Bars occupy slots 10 to 16, the middle seven slots of the second row.
     */
    private static final int GRAPH_START = 10;
    private static final int BTN_BACK = 49;
    private static final int INFO_SLOT = 22;

    private final HopperNode node;
    private final Inventory inv;
    private final MessageService messages;

    private StatsMenu(HopperNode node) {
        this.node = node;
        this.messages = ImprovedHoppers.get().getMessageService();
        // A blank or missing shared title falls back to the config's gui.title, and the statistics
        // suffix is appended with a space only when it is non-blank.
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        String suffix = messageOrFallback("stats-menu.title", "&7- &9Statistics");
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            title = baseTitle + " " + suffix;
        }
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    public static void open(Player p, HopperNode node) {
        StatsMenu m = new StatsMenu(node);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6F, 1.35F);
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    private void render() {
        inv.clear();
        int minutes = 7;
        // The loop labels index 0 as six minutes ago and index 6 as now; the array must hold at
        // least seven entries or indexing it throws.
        int[] perMin = StatsTracker.get().getItemsPerMinute(node, minutes);
        for (int i = 0; i < minutes; i++) {
            int slot = GRAPH_START + i;
            int count = perMin[i];
            // Example: i = 2 goes to slot 12 with minsAgo 4 and is labelled "4m ago", while i = 6
            // gets minsAgo 0 and the Now label.
            int minsAgo = (minutes - 1) - i;
            String title = (minsAgo == 0)
                ? messageOrFallback("stats-menu.graph.now", "&eNow")
                : messageOrFallback("stats-menu.graph.minutes-ago", "&e" + minsAgo + "m ago", "minutes", minsAgo);
            ItemStack bar = MaterialCompat.coloredPane(DyeColor.ORANGE);
            // Stack size is the bar height, clamped to 1..64 because a zero-amount stack shows
            // nothing and a stack holds at most 64. A count of 0 shows one pane and a count of 200
            // shows 64, while the lore keeps the exact count.
            bar.setAmount(Math.min(64, Math.max(1, count)));
            ItemMeta im = bar.getItemMeta();
            im.setDisplayName(Text.color(title));
            // The fallback embeds the count directly because placeholders only apply to the
            // message lookup.
            String lore = messageOrFallback("stats-menu.graph.lore", "&7Items: &f" + count, "count", count);
            im.setLore(Collections.singletonList(Text.color(lore)));
            im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            bar.setItemMeta(im);
            inv.setItem(slot, bar);
        }
        long total = StatsTracker.get().getTotal(node);
        inv.setItem(INFO_SLOT, icon(Material.PAPER,
            messageOrFallback("stats-menu.info.name", "&bTotal Moved"),
            messageListOrFallback("stats-menu.info.lore", Collections.singletonList("&f" + total + " items"), "total", total)));
        inv.setItem(BTN_BACK, icon(Material.BARRIER,
            messageOrFallback("stats-menu.buttons.back.name", "&cBack"),
            Collections.emptyList()));
        // Runs last, so it only fills slots still empty after the bars and icons, using
        // blank-named blue panes.
        fillEmptyWith(MaterialCompat.coloredPane(DyeColor.BLUE));
    }

    public void onClick(Player p, int slot) {
        if (slot == BTN_BACK) HopperMainMenu.open(p, node);
    }

    private ItemStack icon(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(Text.color(name));
        // A null or empty lore list leaves the item without lore instead of setting an empty one.
        if (lore != null && !lore.isEmpty()) im.setLore(lore.stream().map(Text::color).collect(Collectors.toList()));
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        it.setItemMeta(im);
        return it;
    }

    private void fillEmptyWith(ItemStack base) {
        for (int i=0;i<SIZE;i++) {
            if (inv.getItem(i) == null) {
                ItemStack pane = base.clone();
                ItemMeta im = pane.getItemMeta();
                // A single-space name keeps filler panes from showing their default item name.
                im.setDisplayName(Text.color(" "));
                pane.setItemMeta(im);
                inv.setItem(i, pane);
            }
        }
    }
    /**
     * Uses the placeholder form of the lookup only when pairs are given. A null or blank result
     * returns the fallback run through Text.color, and a null fallback gives the empty string.
     */
    private String messageOrFallback(String path, String fallback, Object... placeholders) {
        if (messages != null) {
            String value = (placeholders != null && placeholders.length > 0)
                    ? messages.get(path, placeholders)
                    : messages.get(path);
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return fallback == null ? "" : Text.color(fallback);
    }

    /**
     * Same order as messageOrFallback, for lists: a non-empty message list wins, then each
     * fallback line through Text.color, then an empty list.
     */
    private List<String> messageListOrFallback(String path, List<String> fallback, Object... placeholders) {
        if (messages != null) {
            List<String> values = (placeholders != null && placeholders.length > 0)
                    ? messages.getList(path, placeholders)
                    : messages.getList(path);
            if (values != null && !values.isEmpty()) {
                return values;
            }
        }
        if (fallback != null && !fallback.isEmpty()) {
            return fallback.stream().map(Text::color).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
