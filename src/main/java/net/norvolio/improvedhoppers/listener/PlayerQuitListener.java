/*
 * On quit, clears the player's entry in the static LinkSessions registry and disables their wand
 * there, both keyed by UUID; the listener keeps no state of its own.
 */
package net.norvolio.improvedhoppers.listener;

import java.util.UUID;

import net.norvolio.improvedhoppers.gui.LinkSessions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        LinkSessions.clear(uuid);
        LinkSessions.disableWand(uuid);
    }
}
