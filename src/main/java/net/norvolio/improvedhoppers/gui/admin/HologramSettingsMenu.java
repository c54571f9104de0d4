package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for Hologram Configuration. */
public class HologramSettingsMenu extends ConfigSectionMenu {

    /**
     * Keys resolve under "holograms". Both are read when the holograms start, so a change here
     * takes effect on the next reload.
     */
    private HologramSettingsMenu(MessageService messages) {
        // Keys here are relative to the section, so "updateTicks" is saved as
        // "holograms.updateTicks". Title and labels are looked up in messages once, when the menu
        // is built.
        super(messages, messages.get("admin.hologram-settings-menu.title"), "holograms", Arrays.asList(
            new ConfigEntry("enabled", messages.get("admin.hologram-settings-menu.entries.enabled"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("updateTicks", messages.get("admin.hologram-settings-menu.entries.update-ticks"), ConfigEntry.Type.VALUE)
        ));
    }

    /**
     * A new menu is built on every open, so entries show current config values.
     */
    public static void open(Player p) {
        // The message service is fetched on each open, so labels follow the current messages.
        MessageService messages = ImprovedHoppers.get().getMessageService();
        HologramSettingsMenu m = new HologramSettingsMenu(messages);
        p.openInventory(m.getInventory());
        // Same click volume and pitch as the other admin section menus.
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
