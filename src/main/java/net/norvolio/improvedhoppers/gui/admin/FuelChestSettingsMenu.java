/*
 * Edits the fuel chest and power settings under "general.hopper.fuelchest" as eight fixed entries
 * that ConfigSectionMenu renders, toggles and prompts for. open builds a fresh menu each time, so
 * every opening reads the current config values.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for Fuel Chest and Power Configuration. */
public class FuelChestSettingsMenu extends ConfigSectionMenu {

    /**
     * Keys resolve under "general.hopper.fuelchest", so "capacity.default" becomes
     * "general.hopper.fuelchest.capacity.default". Only the current keys are edited; the older
     * power.* and fuelStorage.* keys that the admin panel falls back to are left as they are.
     */
    private FuelChestSettingsMenu(MessageService messages) {
        // List order is slot order: "enabled" lands in slot 0 and "linkDistance.max" in slot 7. A
        // VALUE entry keeps the type of its current config value, so if "capacity.default" holds
        // an Integer, typing "1.5" is rejected as an invalid number and nothing changes.
        super(messages, messages.get("admin.fuel-chest-settings-menu.title"), "general.hopper.fuelchest", Arrays.asList(
            new ConfigEntry("enabled", messages.get("admin.fuel-chest-settings-menu.entries.enabled"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("capacity.default", messages.get("admin.fuel-chest-settings-menu.entries.capacity-default"), ConfigEntry.Type.VALUE),
            new ConfigEntry("regenPerTick", messages.get("admin.fuel-chest-settings-menu.entries.regen-per-tick"), ConfigEntry.Type.VALUE),
            new ConfigEntry("autoRefuel", messages.get("admin.fuel-chest-settings-menu.entries.auto-refuel"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("linkLimit.default", messages.get("admin.fuel-chest-settings-menu.entries.link-limit-default"), ConfigEntry.Type.VALUE),
            new ConfigEntry("linkLimit.max", messages.get("admin.fuel-chest-settings-menu.entries.link-limit-max"), ConfigEntry.Type.VALUE),
            new ConfigEntry("linkDistance.default", messages.get("admin.fuel-chest-settings-menu.entries.link-distance-default"), ConfigEntry.Type.VALUE),
            new ConfigEntry("linkDistance.max", messages.get("admin.fuel-chest-settings-menu.entries.link-distance-max"), ConfigEntry.Type.VALUE)
        ));
    }

    /**
     * No instance is reused between openings, so labels are looked up from the message service
     * again each time and closing leaves nothing to clean up.
     */
    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        FuelChestSettingsMenu m = new FuelChestSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
