/*
 * Asks the plugin's power manager to refresh the limit kept for a player's UUID every time that
 * player joins; the listener itself holds no state.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final ImprovedHoppers plugin;

    public PlayerJoinListener(ImprovedHoppers plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getPowerManager().refreshLimit(event.getPlayer().getUniqueId());
    }
}
