/*
 * Admin menu with two on/off toggles in the "recipes" config section, improvedHopper.enabled and
 * fuelChest.enabled, each labelled from the message service. ConfigSectionMenu does the rest, and
 * open builds, shows and sounds a fresh instance per call.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for Enabling/Disabling Recipes (Toggles). */
public class RecipesSettingsMenu extends ConfigSectionMenu {

    private RecipesSettingsMenu(MessageService messages) {
        super(messages, messages.get("admin.recipes-settings-menu.title"), "recipes", Arrays.asList(
            new ConfigEntry("improvedHopper.enabled", messages.get("admin.recipes-settings-menu.entries.improved-hopper"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("fuelChest.enabled", messages.get("admin.recipes-settings-menu.entries.fuel-chest"), ConfigEntry.Type.BOOLEAN)
        ));
    }

    /**
     * A new menu on every call means the labels always follow the message service as it is
     * currently loaded.
     */
    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        RecipesSettingsMenu m = new RecipesSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
