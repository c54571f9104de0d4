/*
 * On quit, removes the player's entry from six per-player session and prompt stores, so a pending
 * rename, trust, filter copy, filter search, config prompt or restore is not left waiting after
 * the player leaves.
 */
package net.norvolio.improvedhoppers.listener;

import java.util.UUID;

import net.norvolio.improvedhoppers.gui.CopyFilterSessions;
import net.norvolio.improvedhoppers.gui.FilterSearchSessions;
import net.norvolio.improvedhoppers.gui.RenameSessions;
import net.norvolio.improvedhoppers.gui.TrustSessions;
import net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu;
import net.norvolio.improvedhoppers.util.RestoreSessions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class SessionCleanupListener implements Listener {
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        TrustSessions.clear(uuid);
        RenameSessions.clear(uuid);
        CopyFilterSessions.clear(uuid);
        FilterSearchSessions.clear(uuid);
        // Config prompts are kept in a map exposed by ConfigSectionMenu, so the entry is removed
        // from that map directly instead of through a clear method.
        ConfigSectionMenu.PROMPTS.remove(uuid);
        RestoreSessions.clear(uuid);
    }
}
