/*
 * Shows each loaded server world as a grass-block icon in a 27-slot chest and lets an admin toggle
 * it in and out of the config list worlds.disabled. render fills the background, lays out the
 * world icons and the back button, and records in worldMap which slot holds which world. onClick
 * reads that map, so it only resolves slots set by the latest render. After a toggle the config is
 * saved and render repaints the same inventory. The menu is the holder of the inventory it
 * creates, and open builds a new one per call.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.SettingsMenu;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Admin GUI for managing globally disabled worlds.
 * Lists the server worlds, each shown as enabled or disabled.
 * Click to toggle. Worlds in `worlds.disabled` config list are disabled.
 */
public class WorldsSettingsMenu implements InventoryHolder {

    /**
     * 27 slots is three chest rows. Slot 26, the last, is kept for the back button, so at most 26
     * worlds get icons.
     */
    private static final int SIZE = 27;
    private static final int BTN_BACK = 26;
    /**
     * A shared template built once. pane clones it for each slot, so the display-name change never
     * touches this instance.
     */
    private static final ItemStack GRAY_PANE = MaterialCompat.coloredPane(DyeColor.GRAY);

    private final Inventory inv;
    private final MessageService messages;
    /**
     * Slot-to-world-name lookup filled by render and read by onClick. Background panes and the
     * back button have no key, so clicks on them find nothing.
     */
    private final Map<Integer, String> worldMap = new HashMap<>();

    private WorldsSettingsMenu(MessageService messages) {
        this.messages = messages;
        String title = ConfigSectionMenu.formatTitle(messages, messages.get("admin.worlds-settings-menu.title"));
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    @Override
    public Inventory getInventory() { return inv; }

    /**
     * Clears the lookup first, so a world that left the list since the last render leaves no stale
     * slot behind. It then repaints every slot in place, and because the same Inventory object is
     * reused, an open view updates without being reopened.
     */
    private void render() {
        worldMap.clear();

        // Fill background
        for (int i = 0; i < SIZE; i++) {
            inv.setItem(i, pane(GRAY_PANE));
        }

        // Read fresh on every render, so the icons match the config right after a toggle.
        List<String> disabled = ImprovedHoppers.get().getConfig().getStringList("worlds.disabled");

        // World icons
        List<World> worlds = Bukkit.getWorlds();
        int slot = 0;
        // Worlds take slots from 0 in Bukkit.getWorlds order. With 30 worlds, slots 0 to 25 get
        // the first 26. slot then reaches 26, is bumped to 27, and the loop breaks, leaving the
        // other four without icons.
        for (World w : worlds) {
            if (slot == BTN_BACK) slot++;
            if (slot >= SIZE) break;

            // Exact, case-sensitive name match, since List.contains uses String.equals.
            boolean isDisabled = disabled.contains(w.getName());
            String nameKey = isDisabled
                ? "admin.worlds-settings-menu.entries.world.name-disabled"
                : "admin.worlds-settings-menu.entries.world.name-enabled";
            String name = messages.get(nameKey, "world", w.getName());
            // When the message is missing or blank, falls back to the raw world name, in red if
            // disabled and green if enabled.
            if (name == null || name.trim().isEmpty()) {
                ChatColor color = isDisabled ? ChatColor.RED : ChatColor.GREEN;
                name = color + w.getName();
            }

            String loreKey = isDisabled
                ? "admin.worlds-settings-menu.entries.world.lore-disabled"
                : "admin.worlds-settings-menu.entries.world.lore-enabled";
            List<String> lore = messages.getList(loreKey, "world", w.getName());
            // An empty message list is replaced by a locally built two-line lore: status, then a
            // click hint.
            if (lore.isEmpty()) {
                lore = new ArrayList<>();
                lore.add((isDisabled ? ChatColor.RED : ChatColor.GREEN) + (isDisabled ? "Disabled" : "Enabled"));
                lore.add(ChatColor.YELLOW + "Click to toggle");
            }

            inv.setItem(slot, icon(MaterialCompat.grassBlockIcon(), name, lore));
            worldMap.put(slot, w.getName());
            slot++;
        }

        // Back button
        inv.setItem(BTN_BACK, icon(Material.BARRIER,
            messages.get("admin.config-section-menu.buttons.back.name"),
            messages.getList("admin.config-section-menu.buttons.back.lore")));
    }

    /**
     * Handles a click at a raw slot index. The back slot returns to the admin settings menu. A
     * mapped slot flips that world's membership in worlds.disabled, saves, repaints and plays a
     * click. Any other slot does nothing.
     */
    public void onClick(Player p, int slot) {
        if (slot == BTN_BACK) {
            SettingsMenu.openAdmin(p);
            return;
        }

        // Toggle world
        String world = worldMap.get(slot);
        if (world != null) {
            // Copies the config list before editing, so the change is applied through set rather
            // than by mutating the returned list.
            List<String> disabled = new ArrayList<>(ImprovedHoppers.get().getConfig().getStringList("worlds.disabled"));
            // remove drops only the first match, so a name listed twice still shows as disabled
            // after one click and needs a second click.
            if (disabled.contains(world)) {
                disabled.remove(world);
            } else {
                disabled.add(world);
            }
            // set must come before render, because render rereads worlds.disabled. saveConfig
            // writes the change to disk.
            ImprovedHoppers.get().getConfig().set("worlds.disabled", disabled);
            ImprovedHoppers.get().saveConfig();
            render();
            SoundCompat.playUiClick(p, 0.6f, 1.35f);
            return;
        }
    }

    /**
     * Builds a new menu each call, so worldMap and the icons start from the current world list and
     * config.
     */
    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        WorldsSettingsMenu m = new WorldsSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    // ---- Helpers ----
    private ItemStack pane(ItemStack base) {
        // Clones so the static GRAY_PANE is never changed. The single-space display name hides the
        // item's default name on hover.
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(" ");
        it.setItemMeta(im);
        return it;
    }

    /**
     * Wraps the material in a one-item stack and delegates to the ItemStack overload.
     */
    private ItemStack icon(Material mat, String name, List<String> lore) {
        return icon(new ItemStack(mat), name, lore);
    }

    /**
     * Clones the base and sets the name only when it is non-null, so a null keeps the default
     * name. Lore is always replaced: null or empty clears it, otherwise a copy is stored so later
     * edits to the caller's list do not reach the item. Without meta the plain clone is returned.
     */
    private ItemStack icon(ItemStack base, String name, List<String> lore) {
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            if (name != null) im.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) im.setLore(new ArrayList<>(lore));
            else im.setLore(new ArrayList<>());
            it.setItemMeta(im);
        }
        return it;
    }
}
