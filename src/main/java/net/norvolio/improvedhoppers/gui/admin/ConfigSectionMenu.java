package net.norvolio.improvedhoppers.gui.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.HopperMenu;
import net.norvolio.improvedhoppers.gui.ChatPrompt;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base of the admin editors for one config section. Each entry gets one icon, in list order from
 * slot 0: a toggle for booleans, a chat prompt for values. Closing the editor (or its back button)
 * returns to the admin menu through MenuListener's close hook.
 */
public class ConfigSectionMenu implements InventoryHolder {

    /**
     * Three rows: slots 0-25 for entries and slot 26 for the back button.
     */
    private static final int SIZE = 27;
    /**
     * The last slot holds the back button, so an editor shows at most 26 entries.
     */
    private static final int BTN_BACK = 26;
    /**
     * One stack is shared by every editor. HopperMenu.icon copies it, so it is never changed.
     */
    private static final ItemStack GRAY_PANE = MaterialCompat.coloredPane(DyeColor.GRAY);

    /**
     * Players answering a value prompt, mapped to the config path being edited. MenuListener skips
     * its return to the admin menu for them, since closing the editor is part of the prompt.
     */
    public static final Map<UUID, String> PROMPTS = new ConcurrentHashMap<>();

    private final Inventory inv;
    private final MessageService messages;
    private final String sectionPath;
    private final List<ConfigEntry> entries;

    protected ConfigSectionMenu(MessageService messages, String title, String sectionPath, List<ConfigEntry> entries) {
        this.messages = messages;
        this.sectionPath = sectionPath;
        this.entries = entries;
        this.inv = Bukkit.createInventory(this, SIZE, formatTitle(messages, title));
        render();
    }

    /**
     * The base title is built as the other menus build it: the message `shared.gui-title`, else
     * config `gui.title`, else the built-in default. A blank suffix adds nothing.
     */
    public static String formatTitle(MessageService messages, String suffix) {
        // The message service may be null; the config title then takes over.
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        if (suffix != null && !suffix.trim().isEmpty()) {
            // The suffix follows after one space.
            baseTitle = baseTitle + " " + suffix;
        }
        return baseTitle;
    }

    public static boolean isPrompting(UUID uuid) {
        return PROMPTS.containsKey(uuid);
    }

    @Override
    public Inventory getInventory() { return inv; }

    private void render() {
        FileConfiguration cfg = ImprovedHoppers.get().getConfig();
        for (int i = 0; i < SIZE; i++) {
            // Every slot starts as filler, so slots past the last entry stay gray.
            inv.setItem(i, HopperMenu.pane(GRAY_PANE, " "));
        }

        // Entries past the 26th are not shown and cannot be clicked, since clicks map a slot to
        // the same index.
        for (int slot = 0; slot < entries.size() && slot < BTN_BACK; slot++) {
            ConfigEntry entry = entries.get(slot);
            String path = path(entry);
            String name = entry.label != null ? entry.label : ChatColor.YELLOW + entry.key;
            if (entry.type == ConfigEntry.Type.BOOLEAN) {
                // With no value and no default set, getBoolean reads false, so the first toggle
                // writes true.
                boolean value = cfg.getBoolean(path);
                List<String> lore = messages.getList("admin.config-section-menu.entries.boolean.lore", "value", value, "path", path);
                // An empty list means no message is configured, so a built-in state line is used.
                if (lore.isEmpty()) {
                    lore = new ArrayList<>();
                    lore.add(value ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled");
                    lore.add(ChatColor.YELLOW + "Click to toggle");
                }
                inv.setItem(slot, HopperMenu.icon(MaterialCompat.coloredPane(value ? DyeColor.LIME : DyeColor.RED), name, lore));
            } else {
                // A missing path reads as null and shows as "null" in the built-in lore.
                Object value = cfg.get(path);
                List<String> lore = messages.getList("admin.config-section-menu.entries.value.lore", "value", value, "path", path);
                if (lore.isEmpty()) {
                    lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Value: " + ChatColor.WHITE + value);
                    lore.add(ChatColor.YELLOW + "Click to change in chat");
                }
                inv.setItem(slot, HopperMenu.icon(new ItemStack(Material.PAPER), name, lore));
            }
        }

        inv.setItem(BTN_BACK, HopperMenu.icon(new ItemStack(Material.BARRIER),
            messages.get("admin.config-section-menu.buttons.back.name"),
            messages.getList("admin.config-section-menu.buttons.back.lore")));
    }

    public void onClick(Player p, int slot) {
        // A click here means no prompt is being answered: ChatPrompt drops a timed-out prompt
        // without calling back, so its entry would otherwise keep the close hook from returning.
        PROMPTS.remove(p.getUniqueId());
        // Closing is enough: MenuListener's close hook opens the admin menu on the next tick.
        if (slot == BTN_BACK) {
            p.closeInventory();
            return;
        }
        // Slots past the last entry hold filler and do nothing.
        if (slot < 0 || slot >= entries.size()) return;

        ConfigEntry entry = entries.get(slot);
        String path = path(entry);
        ImprovedHoppers plugin = ImprovedHoppers.get();
        if (entry.type == ConfigEntry.Type.BOOLEAN) {
            plugin.getConfig().set(path, !plugin.getConfig().getBoolean(path));
            saveAndRefresh();
            render();
            SoundCompat.playUiClick(p, 0.6f, 1.35f);
            return;
        }

        // Read before the prompt, because its type decides how the answer is parsed.
        Object current = plugin.getConfig().get(path);
        // Recorded before closing, so the close hook does not send the player back to the admin
        // menu while they type.
        PROMPTS.put(p.getUniqueId(), path);
        p.closeInventory();
        String promptMessage = message("admin.config-section-menu.messages.enter-value",
            "&aEnter the new value of &f" + entry.key + "&a (now &f" + current + "&a), or 'cancel':",
            "key", entry.key, "value", current);
        ChatPrompt.prompt(p, promptMessage, input -> {
            // Null is the cancelled answer; the config is left unchanged.
            if (input == null) {
                p.sendMessage(message("admin.config-section-menu.messages.cancelled", "&7Cancelled, nothing changed."));
            } else {
                String trimmed = input.trim();
                try {
                    // The new value keeps the type of the current one, so numbers stay numbers in
                    // config.yml and text keys such as the suction mode stay text.
                    Object value;
                    // Only Integer and Double values are parsed as numbers. Any other type, a
                    // missing value included, is stored as the trimmed text.
                    if (current instanceof Integer) {
                        // " 42 " gives 42; "4.5" for an Integer key throws and nothing is written.
                        value = Integer.parseInt(trimmed);
                    } else if (current instanceof Double) {
                        value = Double.parseDouble(trimmed);
                    } else if (current instanceof Boolean) {
                        // parseBoolean never fails: "TRUE" in any case gives true, and any other
                        // text gives false.
                        value = Boolean.parseBoolean(trimmed);
                    } else {
                        value = trimmed;
                    }
                    plugin.getConfig().set(path, value);
                    saveAndRefresh();
                } catch (NumberFormatException ex) {
                    p.sendMessage(message("admin.config-section-menu.messages.invalid-number",
                        "&cInvalid number: &f" + trimmed + "&c, nothing changed.", "input", trimmed));
                }
            }
            // Cleared before reopening, so closing the editor later returns to the admin menu.
            PROMPTS.remove(p.getUniqueId());
            render();
            // The same inventory is reopened, now showing the new value.
            p.openInventory(inv);
            SoundCompat.playUiClick(p, 0.6f, 1.35f);
        });
    }

    /**
     * Saves at once and refreshes the values the plug-in caches, as the admin menu does after its
     * prompts, so tasks such as TransferTask use the new value without a reload.
     */
    private void saveAndRefresh() {
        ImprovedHoppers plugin = ImprovedHoppers.get();
        plugin.saveConfig();
        plugin.refreshCachedConfigValues();
        plugin.applyPowerSettings();
    }

    private String path(ConfigEntry entry) {
        return sectionPath + "." + entry.key;
    }

    /**
     * A missing or blank message falls back to the colored built-in text.
     */
    private String message(String path, String fallback, Object... placeholders) {
        // The placeholder array may be empty.
        String value = messages.get(path, placeholders);
        if (value == null || value.trim().isEmpty()) {
            value = Text.color(fallback);
        }
        return value;
    }

    /**
     * One editable key. The key is relative to the menu's section and may be dotted
     * ("particlesColor.r"); a null label shows the key instead.
     */
    public static class ConfigEntry {
        /**
         * BOOLEAN toggles on click; VALUE is answered in chat and parsed to the type the config
         * already holds.
         */
        public enum Type { BOOLEAN, VALUE }

        private final String key;
        private final String label;
        private final Type type;

        public ConfigEntry(String key, String label, Type type) {
            this.key = key;
            this.label = label;
            this.type = type;
        }
    }
}
