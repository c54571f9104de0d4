// Stand-in for Bukkit's org.bukkit.event.EventPriority (not the real API): the order in which
// the stand-in server calls listener methods, LOWEST first and MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
