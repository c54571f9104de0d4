/*
 * Admin menu over "general.hopper.transfer" with two value entries, itemsPerTick and
 * powerCostPerItem, labelled from the message service. ConfigSectionMenu does the work, and open
 * builds, shows and sounds a new instance per call.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for Item Transfer Configuration. */
public class TransferSettingsMenu extends ConfigSectionMenu {

    private TransferSettingsMenu(MessageService messages) {
        super(messages, messages.get("admin.transfer-settings-menu.title"), "general.hopper.transfer", Arrays.asList(
            new ConfigEntry("itemsPerTick", messages.get("admin.transfer-settings-menu.entries.items-per-tick"), ConfigEntry.Type.VALUE),
            new ConfigEntry("powerCostPerItem", messages.get("admin.transfer-settings-menu.entries.power-cost-per-item"), ConfigEntry.Type.VALUE)
        ));
    }

    /**
     * A fresh instance per call keeps each player's view independent, and plays the shared admin
     * click (0.6f, 1.35f).
     */
    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        TransferSettingsMenu m = new TransferSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
