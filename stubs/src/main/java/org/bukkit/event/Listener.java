// Stand-in for Bukkit's org.bukkit.event.Listener (not the real API): marks ImprovedHoppers'
// listener classes.
package org.bukkit.event;

public interface Listener {
}
