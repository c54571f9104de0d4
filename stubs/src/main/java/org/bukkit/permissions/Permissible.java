// Stand-in for Bukkit's org.bukkit.permissions.Permissible (not the real API): something that
// holds permissions (players, the console).
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);

    boolean isOp();
}
