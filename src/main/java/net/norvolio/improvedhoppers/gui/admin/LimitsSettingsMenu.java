/*
 * Builds the admin editor for the limit settings. The private constructor gives the shared
 * section-menu base a title and six value entries, each a key with a label from the message
 * service. The static open method is the only code that makes a menu: on each call it builds a
 * fresh one, opens its inventory for the player and plays a click.
 */
package net.norvolio.improvedhoppers.gui.admin;

import java.util.Arrays;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;

import org.bukkit.entity.Player;

/** Settings Menu for Hopper, Link and Trust Limits. */
public class LimitsSettingsMenu extends ConfigSectionMenu {

    /**
     * Keys resolve under "general.limits". All are numbers edited as values; the code reads -1 as
     * no limit where it has one.
     */
    private LimitsSettingsMenu(MessageService messages) {
        // The admin tests reach perPlayerLimit, the second entry, through slot 1 of this menu.
        super(messages, messages.get("admin.limits-settings-menu.title"), "general.limits", Arrays.asList(
            new ConfigEntry("linksPerMaterial", messages.get("admin.limits-settings-menu.entries.links-per-material"), ConfigEntry.Type.VALUE),
            new ConfigEntry("perPlayerLimit", messages.get("admin.limits-settings-menu.entries.per-player-limit"), ConfigEntry.Type.VALUE),
            new ConfigEntry("perIslandLimit", messages.get("admin.limits-settings-menu.entries.per-island-limit"), ConfigEntry.Type.VALUE),
            new ConfigEntry("filterLimit", messages.get("admin.limits-settings-menu.entries.filter-limit"), ConfigEntry.Type.VALUE),
            new ConfigEntry("defaultTrusted", messages.get("admin.limits-settings-menu.entries.default-trusted"), ConfigEntry.Type.VALUE),
            new ConfigEntry("maxTrusted", messages.get("admin.limits-settings-menu.entries.max-trusted"), ConfigEntry.Type.VALUE)
        ));
    }

    public static void open(Player p) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        // A new menu on every call, with nothing holding on to it, so its title and labels follow
        // the messages loaded at that moment.
        LimitsSettingsMenu m = new LimitsSettingsMenu(messages);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }
}
