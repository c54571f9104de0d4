/*
 * Admin menu over "general.hopper.smelt" with two boolean toggles, enabled and purchaseRequired,
 * followed by three value entries: unlockCost, moneyCostPerItem and blastUpgradeCost. The keys are
 * short names passed together with that section path, and the list order is the order given to
 * ConfigSectionMenu. open creates, shows and sounds a new instance per call.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for Auto-Smelt Configuration. */
public class SmeltSettingsMenu extends ConfigSectionMenu {

    /**
     * Only the first two entries are BOOLEAN; the three cost keys are VALUE entries, so they are
     * edited as values rather than flipped.
     */
    private SmeltSettingsMenu(MessageService messages) {
        super(messages, messages.get("admin.smelt-settings-menu.title"), "general.hopper.smelt", Arrays.asList(
            new ConfigEntry("enabled", messages.get("admin.smelt-settings-menu.entries.enabled"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("purchaseRequired", messages.get("admin.smelt-settings-menu.entries.purchase-required"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("unlockCost", messages.get("admin.smelt-settings-menu.entries.unlock-cost"), ConfigEntry.Type.VALUE),
            new ConfigEntry("moneyCostPerItem", messages.get("admin.smelt-settings-menu.entries.money-cost-per-item"), ConfigEntry.Type.VALUE),
            new ConfigEntry("blastUpgradeCost", messages.get("admin.smelt-settings-menu.entries.blast-upgrade-cost"), ConfigEntry.Type.VALUE)
        ));
    }

    /**
     * Constructs a fresh menu each time, so labels and title reflect the message service at the
     * moment of opening.
     */
    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        SmeltSettingsMenu m = new SmeltSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
