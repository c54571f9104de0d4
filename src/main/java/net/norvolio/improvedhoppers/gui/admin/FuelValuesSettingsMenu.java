package net.norvolio.improvedhoppers.gui.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.HopperMenu;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Admin GUI for the power each fuel gives, one icon per key of
 * `general.hopper.fuelchest.fuels`. Left click raises, right click lowers the value by a fixed
 * step. It is not a ConfigSectionMenu because MenuListener routes those clicks without the
 * right-click flag.
 */
public class FuelValuesSettingsMenu implements InventoryHolder {

    /**
     * Six rows: slots 0-52 hold up to 53 fuels, and slot 53 holds the back button.
     */
    private static final int SIZE = 54;
    /**
     * The last slot holds the back button, so fuel icons never use it.
     */
    private static final int BTN_BACK = 53;
    /**
     * Right-clicks from 25 give 15, then 5, then 0, which stays 0. Left-clicks have no upper
     * limit.
     */
    private static final int STEP = 10;
    private static final String FUELS_PATH = "general.hopper.fuelchest.fuels";
    private static final ItemStack GRAY_PANE = MaterialCompat.coloredPane(DyeColor.GRAY);

    private final Inventory inv;
    private final MessageService messages;
    /**
     * Maps an icon's slot to its fuel key. It is rebuilt on each render so clicks always match
     * what is shown.
     */
    private final Map<Integer, String> fuelMap = new HashMap<>();

    private FuelValuesSettingsMenu(MessageService messages) {
        this.messages = messages;
        String title = ConfigSectionMenu.formatTitle(messages, messages.get("admin.fuel-values-settings-menu.title"));
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    @Override
    public Inventory getInventory() { return inv; }

    private void render() {
        // Cleared first, so a key removed from the config no longer maps to a slot.
        fuelMap.clear();
        for (int i = 0; i < SIZE; i++) {
            inv.setItem(i, HopperMenu.pane(GRAY_PANE, " "));
        }

        ConfigurationSection fuels = ImprovedHoppers.get().getConfig().getConfigurationSection(FUELS_PATH);
        if (fuels != null) {
            int slot = 0;
            // Only the direct keys of the section, each getting one icon in the order returned.
            for (String key : fuels.getKeys(false)) {
                // Fuels beyond the slots before the back button are not shown.
                if (slot >= BTN_BACK) break;
                // A value that is not a number reads as 0.
                int power = fuels.getInt(key);
                // Keys that are no material (TransferTask skips them too) still get an icon, so
                // they stay visible and editable.
                Material mat = Material.matchMaterial(key);
                String name = messages.get("admin.fuel-values-settings-menu.entries.fuel.name", "fuel", key, "power", power);
                if (name == null || name.trim().isEmpty()) {
                    name = ChatColor.YELLOW + key;
                }
                List<String> lore = messages.getList("admin.fuel-values-settings-menu.entries.fuel.lore", "fuel", key, "power", power, "step", STEP);
                if (lore.isEmpty()) {
                    lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Power: " + ChatColor.WHITE + power);
                    lore.add(ChatColor.GREEN + "Left-click: +" + STEP);
                    lore.add(ChatColor.RED + "Right-click: -" + STEP);
                }
                inv.setItem(slot, HopperMenu.icon(new ItemStack(mat != null ? mat : Material.PAPER), name, lore));
                fuelMap.put(slot, key);
                slot++;
            }
        }

        inv.setItem(BTN_BACK, HopperMenu.icon(new ItemStack(Material.BARRIER),
            messages.get("admin.config-section-menu.buttons.back.name"),
            messages.getList("admin.config-section-menu.buttons.back.lore")));
    }

    public void onClick(Player p, int slot, boolean right) {
        // Closing is enough: MenuListener's close hook opens the admin menu on the next tick.
        if (slot == BTN_BACK) {
            p.closeInventory();
            return;
        }
        // Filler slots have no key and do nothing.
        String key = fuelMap.get(slot);
        if (key == null) return;

        ImprovedHoppers plugin = ImprovedHoppers.get();
        String path = FUELS_PATH + "." + key;
        // Read again from the config at click time, not taken from the number rendered on the
        // icon.
        int power = plugin.getConfig().getInt(path);
        // Lowering stops at 0; TransferTask ignores fuels of 0 or less anyway.
        plugin.getConfig().set(path, right ? Math.max(0, power - STEP) : power + STEP);
        // Saved at once; the refresh hands the new fuel values to TransferTask.
        plugin.saveConfig();
        plugin.refreshCachedConfigValues();
        render();
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        FuelValuesSettingsMenu m = new FuelValuesSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
