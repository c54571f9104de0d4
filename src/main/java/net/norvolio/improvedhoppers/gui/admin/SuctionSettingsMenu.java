/*
 * Admin menu over "general.hopper.suction" with one BOOLEAN toggle (enabled) and nine VALUE
 * entries. The entries are grouped as mode, the interval ticks (min, max, current), range and
 * maxRange, the per-interval min and max, and powerCost. Titles and labels come from the message
 * service. ConfigSectionMenu handles everything after construction, and open makes a new instance
 * per call.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for Item Suction Configuration. */
public class SuctionSettingsMenu extends ConfigSectionMenu {

    /**
     * mode is a VALUE entry, not a BOOLEAN. Each min, max or current bound is its own independent
     * entry, and this constructor does nothing to keep a minimum below its maximum.
     */
    private SuctionSettingsMenu(MessageService messages) {
        super(messages, messages.get("admin.suction-settings-menu.title"), "general.hopper.suction", Arrays.asList(
            new ConfigEntry("enabled", messages.get("admin.suction-settings-menu.entries.enabled"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("mode", messages.get("admin.suction-settings-menu.entries.mode"), ConfigEntry.Type.VALUE),
            new ConfigEntry("minIntervalTicks", messages.get("admin.suction-settings-menu.entries.min-interval-ticks"), ConfigEntry.Type.VALUE),
            new ConfigEntry("maxIntervalTicks", messages.get("admin.suction-settings-menu.entries.max-interval-ticks"), ConfigEntry.Type.VALUE),
            new ConfigEntry("intervalTicks", messages.get("admin.suction-settings-menu.entries.interval-ticks"), ConfigEntry.Type.VALUE),
            new ConfigEntry("range", messages.get("admin.suction-settings-menu.entries.range"), ConfigEntry.Type.VALUE),
            new ConfigEntry("maxRange", messages.get("admin.suction-settings-menu.entries.max-range"), ConfigEntry.Type.VALUE),
            new ConfigEntry("minPerInterval", messages.get("admin.suction-settings-menu.entries.min-per-interval"), ConfigEntry.Type.VALUE),
            new ConfigEntry("maxPerInterval", messages.get("admin.suction-settings-menu.entries.max-per-interval"), ConfigEntry.Type.VALUE),
            new ConfigEntry("powerCost", messages.get("admin.suction-settings-menu.entries.power-cost"), ConfigEntry.Type.VALUE)
        ));
    }

    /**
     * Fetches the message service and builds a new menu on every call, so no state carries over
     * between openings or players.
     */
    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        SuctionSettingsMenu m = new SuctionSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
