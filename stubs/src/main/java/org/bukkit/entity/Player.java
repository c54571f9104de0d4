// Stand-in for Bukkit's org.bukkit.entity.Player (not the real API): only what ImprovedHoppers calls,
// plus setPermission for the stand-in server's `perm` command.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * A player. What the player is sent is printed on the server console as `[to name] text`, titles
 * as `[title to name] title | subtitle`. Permissions: a value set with setPermission, else the
 * server's default for the node (plugin.yml default, else op only).
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {

    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean sneaking;

    public Player(String name, UUID uniqueId, Location location) {
        super(name, uniqueId, location);
    }

    // ----- messages -----

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        for (String line : message.split("\n", -1)) {
            Bukkit.getServer().print("[to " + getName() + "] " + line);
        }
    }


    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    /**
     * Fade times are ignored here; Bukkit sends them to the client.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String line = title == null ? "" : title;
        if (subtitle != null && !subtitle.isEmpty()) {
            line = line + " | " + subtitle;
        }
        Bukkit.getServer().print("[title to " + getName() + "] " + line);
    }

    // ----- op and permissions -----

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        this.op = value;
    }

    /** Sets a permission for this player (nodes are case-insensitive, as in Bukkit). */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String name) {
        // Child nodes of a set permission are not granted here, unlike Bukkit.
        Boolean value = permissions.get(name.toLowerCase(Locale.ROOT));
        if (value != null) {
            return value;
        }
        return Bukkit.getServer().permissionDefault(name, isOp());
    }

    /** The permissions set on this player, true or false. */
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        // Only nodes set here; Bukkit also lists defaults and child permissions.
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            result.add(new PermissionAttachmentInfo(this, entry.getKey(), null, entry.getValue()));
        }
        return result;
    }

    // ----- state -----

    /** Online while the server lists this player object. */
    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    /** A player object exists only for someone who has joined. */
    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    /** Sneaking lowers the eyes, as in Minecraft. */
    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    /** Sounds are not heard on the console. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** The console shows inventories on request (`inv`, `view`), so there is nothing to resend. */
    public void updateInventory() {
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }
}
