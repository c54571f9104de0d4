/*
 * Builds an admin menu over the "gui" config section. Its nine numeric entries are the r, g and b
 * parts of three particle colours: particlesColor, transferParticlesColor and
 * particlesColorMissing. The constructor only hands the title, section path and entry list to
 * ConfigSectionMenu. open creates a new instance on each call, shows it and plays a click.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/**
 * Settings Menu for Particle Color Configuration (RGB values).
 */
public class ParticlesSettingsMenu extends ConfigSectionMenu {

    /**
     * Private, so instances only come from open. The title and every label are looked up in the
     * message service here, so each opening uses the message text loaded at that moment.
     */
    private ParticlesSettingsMenu(MessageService messages) {
        super(messages, messages.get("admin.particles-settings-menu.title"), "gui", Arrays.asList(
            new ConfigEntry("particlesColor.r", messages.get("admin.particles-settings-menu.entries.particles-r"), ConfigEntry.Type.VALUE),
            new ConfigEntry("particlesColor.g", messages.get("admin.particles-settings-menu.entries.particles-g"), ConfigEntry.Type.VALUE),
            new ConfigEntry("particlesColor.b", messages.get("admin.particles-settings-menu.entries.particles-b"), ConfigEntry.Type.VALUE),
            new ConfigEntry("transferParticlesColor.r", messages.get("admin.particles-settings-menu.entries.transfer-r"), ConfigEntry.Type.VALUE),
            new ConfigEntry("transferParticlesColor.g", messages.get("admin.particles-settings-menu.entries.transfer-g"), ConfigEntry.Type.VALUE),
            new ConfigEntry("transferParticlesColor.b", messages.get("admin.particles-settings-menu.entries.transfer-b"), ConfigEntry.Type.VALUE),
            new ConfigEntry("particlesColorMissing.r", messages.get("admin.particles-settings-menu.entries.missing-r"), ConfigEntry.Type.VALUE),
            new ConfigEntry("particlesColorMissing.g", messages.get("admin.particles-settings-menu.entries.missing-g"), ConfigEntry.Type.VALUE),
            new ConfigEntry("particlesColorMissing.b", messages.get("admin.particles-settings-menu.entries.missing-b"), ConfigEntry.Type.VALUE)
        ));
    }

    /**
     * Builds a fresh menu per call, so no menu state is shared between players or openings, then
     * plays the same click (0.6f, 1.35f) as the other admin menus.
     */
    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        ParticlesSettingsMenu m = new ParticlesSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
