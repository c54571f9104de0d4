package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for the Hopper's Own Particle. */
public class HopperParticleSettingsMenu extends ConfigSectionMenu {

    /**
     * Keys resolve under "hopperParticle"; the color is one value entry per channel, so "color.r"
     * becomes "hopperParticle.color.r". The color is the one new hoppers start with; "enabled" is
     * read when the particle task starts, so it takes effect on the next reload.
     */
    private HopperParticleSettingsMenu(MessageService messages) {
        // Each colour channel is its own VALUE entry, so each is typed and saved as a separate
        // number, not as one colour.
        super(messages, messages.get("admin.hopper-particle-settings-menu.title"), "hopperParticle", Arrays.asList(
            new ConfigEntry("enabled", messages.get("admin.hopper-particle-settings-menu.entries.enabled"), ConfigEntry.Type.BOOLEAN),
            new ConfigEntry("color.r", messages.get("admin.hopper-particle-settings-menu.entries.color-r"), ConfigEntry.Type.VALUE),
            new ConfigEntry("color.g", messages.get("admin.hopper-particle-settings-menu.entries.color-g"), ConfigEntry.Type.VALUE),
            new ConfigEntry("color.b", messages.get("admin.hopper-particle-settings-menu.entries.color-b"), ConfigEntry.Type.VALUE)
        ));
    }

    /**
     * A new menu is built on every open, so entries show current config values.
     */
    public static void open(Player p) {
        // Labels and values are read afresh on each open, since a new menu is built here every
        // time.
        MessageService messages = ImprovedHoppers.get().getMessageService();
        HopperParticleSettingsMenu m = new HopperParticleSettingsMenu(messages);
        p.openInventory(m.getInventory());
        // Same click volume and pitch as the other admin section menus.
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
