// Stand-in for Bukkit's org.bukkit.OfflinePlayer (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known by id, online or not. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** Whether the player has joined this server before. */
    boolean hasPlayedBefore();

    /** The online player, or null when offline. */
    Player getPlayer();
}
