// Stand-in for Bukkit's org.bukkit.Nameable (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

/** Something with a custom name, such as a container block. */
public interface Nameable {

    /** The custom name, or null when none is set. */
    String getCustomName();

    void setCustomName(String name);
}
