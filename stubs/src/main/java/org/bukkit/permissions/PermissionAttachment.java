// Stand-in for Bukkit's org.bukkit.permissions.PermissionAttachment (not the real API):
// permissions a plug-in set on a player.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    /** A copy, keyed by lower-case node, as Bukkit keeps them. */
    public Map<String, Boolean> getPermissions() {
        synchronized (permissions) {
            return new LinkedHashMap<>(permissions);
        }
    }

    public void setPermission(String name, boolean value) {
        synchronized (permissions) {
            // Bukkit then recalculates the holder's permissions; this stub does not.
            permissions.put(name.toLowerCase(java.util.Locale.ROOT), value);
        }
    }
}
