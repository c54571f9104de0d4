// Stand-in for Bukkit's org.bukkit.event.HandlerList (not the real API): each event class keeps
// one, as in Bukkit. The registrations themselves live in the stand-in PluginManager, which
// matches listener methods to events by class.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {
    }
}
