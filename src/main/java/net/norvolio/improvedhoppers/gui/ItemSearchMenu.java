/*
 * Lists the containers holding a chosen material, drawing on the hopper nodes the viewer is
 * allowed to manage, with the most-stocked containers first. The constructor builds the title and
 * renders straight away. render calls aggregate to total the per-container amounts, fills result
 * slots 0 to 44 and places a close button in the bottom row. It records each shown location in a
 * list whose index equals its slot, so onClick can resolve a clicked slot back to a location. A
 * left click opens that container's inventory and a right click teleports the player above it.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shows aggregated locations containing a specific material.
 */
public class ItemSearchMenu implements InventoryHolder {
    private static final int SIZE = 54;
    /**
     * With 45 results the first five rows are filled, leaving slots 45 to 53 free, which include
     * the close button at 49.
     */
    private static final int MAX_RESULTS = 45; // leave last row for actions
    private static final int BTN_CLOSE = 49;

    private final ImprovedHoppers plugin;
    private final UUID viewer;
    private final Material material;
    private final MessageService messages;

    private final Inventory inv;
    /**
     * Index i holds the location displayed in slot i. It is rebuilt on every render so it stays
     * aligned with the slots.
     */
    private final List<Location> locations = new ArrayList<>();

    private ItemSearchMenu(ImprovedHoppers plugin, Player viewer, Material material) {
        this.plugin = plugin;
        this.viewer = viewer.getUniqueId();
        this.material = material;
        this.messages = plugin.getMessageService();
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        // An empty title suffix, for example when the message key is missing, leaves just the base
        // title.
        String suffix = message("item-search-menu.title", "material", materialName());
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            title = baseTitle + " " + suffix;
        }
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render(viewer);
    }

    public static void open(Player p, Material material) {
        ItemSearchMenu m = new ItemSearchMenu(ImprovedHoppers.get(), p, material);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override
    public Inventory getInventory() { return inv; }

    private void render(Player viewer) {
        inv.clear();
        locations.clear();
        // Holders of the admin permission are passed through to canManage, which decides per node
        // whether the viewer may see its containers.
        Map<Location, Integer> results = aggregate(viewer.getUniqueId(), viewer.hasPermission("improvedhoppers.admin"));
        // Sorting is by stored amount, largest first, and results beyond 45 are dropped. Ties keep
        // no particular order because the source is a HashMap.
        List<Map.Entry<Location, Integer>> sorted = results.entrySet().stream()
                .sorted(Map.Entry.<Location, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(MAX_RESULTS)
                .collect(Collectors.toList());

        int slot = 0;
        for (Map.Entry<Location, Integer> e : sorted) {
            Location loc = e.getKey();
            int count = e.getValue();
            Material display = loc.getBlock().getType();
            // An air block shows a chest icon instead, so the result slot never renders as empty.
            if (display == Material.AIR) display = Material.CHEST;
            String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "";
            // Placeholders are given as alternating key and value arguments.
            String name = message("item-search-menu.result-item.name",
                    "material", materialName(),
                    "count", count,
                    "world", worldName,
                    "x", loc.getBlockX(),
                    "y", loc.getBlockY(),
                    "z", loc.getBlockZ());
            List<String> lore = messageList("item-search-menu.result-item.lore",
                    "material", materialName(),
                    "count", count,
                    "world", worldName,
                    "x", loc.getBlockX(),
                    "y", loc.getBlockY(),
                    "z", loc.getBlockZ());
            inv.setItem(slot, icon(display,
                    name,
                    lore));
            locations.add(loc);
            slot++;
        }

        inv.setItem(BTN_CLOSE, icon(Material.BARRIER,
                message("item-search-menu.buttons.close.name"),
                messageList("item-search-menu.buttons.close.lore")));
    }

    private Map<Location, Integer> aggregate(UUID player, boolean admin) {
        Map<Location, Integer> counts = new HashMap<>();
        for (HopperNode node : plugin.getNodes().values()) {
            // Nodes the viewer cannot manage contribute nothing.
            if (!node.canManage(player, admin)) continue;
            for (Map.Entry<Location, Map<Material, Integer>> entry : node.getContainerInventories().entrySet()) {
                int amt = entry.getValue().getOrDefault(material, 0);
                // Amounts are summed per location across nodes. If two nodes both report 10 and 5
                // of the material in the same chest, that chest shows 15. Zero or missing amounts
                // add no entry.
                if (amt > 0) counts.merge(entry.getKey(), amt, Integer::sum);
            }
        }
        return counts;
    }

    public void onClick(Player p, int slot, boolean right) {
        if (slot == BTN_CLOSE) {
            p.closeInventory();
            return;
        }
        // Only slots that hold a result pass this check, so clicks on empty slots or the bottom
        // row (other than close) do nothing.
        if (slot >= 0 && slot < locations.size()) {
            Location loc = locations.get(slot);
            if (right) {
                // The location is cloned because Location.add changes the location it is called
                // on, which would otherwise shift the stored entry. A chest at block (10, 64, -3)
                // sends the player to (10.5, 65.0, -2.5), centered on top of the block.
                p.teleport(loc.clone().add(0.5, 1.0, 0.5));
                sendMessage(p, "item-search-menu.messages.teleported");
                return;
            } else {
                Block b = loc.getBlock();
                // A null result means the block no longer holds an inventory, for example after
                // the container was broken, so the player is told instead.
                Inventory containerInventory = InventoryUtils.getInventory(b);
                if (containerInventory != null) {
                    p.openInventory(containerInventory);
                } else {
                    sendMessage(p, "item-search-menu.messages.no-container");
                }
                return;
            }
        }
    }

    private ItemStack icon(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        // A blank name becomes a single space rather than an empty name.
        im.setDisplayName(colorizeIfNeeded(name != null && !name.trim().isEmpty() ? name : " "));
        if (lore != null && !lore.isEmpty()) {
            // Blank lore lines are dropped. If none remain, no lore is set at all.
            List<String> coloredLore = lore.stream()
                    .filter(entry -> entry != null && !entry.trim().isEmpty())
                    .map(ItemSearchMenu::colorizeIfNeeded)
                    .collect(Collectors.toList());
            if (!coloredLore.isEmpty()) {
                im.setLore(coloredLore);
            }
        }
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        it.setItemMeta(im);
        return it;
    }

    private String message(String path, Object... placeholders) {
        if (messages == null) return "";
        String value = placeholders == null || placeholders.length == 0 ? messages.get(path) : messages.get(path, placeholders);
        return value != null ? value : "";
    }

    private List<String> messageList(String path, Object... placeholders) {
        if (messages == null) return Collections.emptyList();
        List<String> list = placeholders == null || placeholders.length == 0 ? messages.getList(path) : messages.getList(path, placeholders);
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Empty results, such as an unset message key, are not sent, so the player never gets a blank
     * chat line.
     */
    private void sendMessage(Player player, String path, Object... placeholders) {
        if (player == null) return;
        String value = message(path, placeholders);
        if (value != null && !value.trim().isEmpty()) {
            player.sendMessage(value);
        }
    }

    private String materialName() {
        // Uses the enum constant name, for example DIAMOND, as the material placeholder value.
        return material != null ? material.name() : "";
    }

    /**
     * Color-code translation runs only when the text contains '&'. Already-formatted or plain text
     * is returned unchanged.
     */
    private static String colorizeIfNeeded(String value) {
        if (value == null) return null;
        return value.indexOf('&') >= 0 ? Text.color(value) : value;
    }
}
