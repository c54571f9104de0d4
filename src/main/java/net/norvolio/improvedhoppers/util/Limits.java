/*
 * Decides whether a player may add another hopper node, and how many players they may trust. Each
 * decision combines config values with numbered permissions, where the highest granted number up
 * to PERMISSION_CAP wins. check returns a message when a cap blocks the player and null when the
 * player is allowed. It tests the per-player cap first and the per-island cap second.
 */
package net.norvolio.improvedhoppers.util;

import java.util.Map;
import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class Limits {
    /**
     * Highest permission number that is scanned. A permission such as
     * "improvedhoppers.limit.player.5000" is never seen, and a player with no matching permission
     * costs 1001 permission lookups per scan.
     */
    public static final int PERMISSION_CAP = 1000;

    private Limits(){}

    public static String check(ImprovedHoppers plugin, Player p, Location loc){
        Map<LocationKey, HopperNode> nodes = plugin.getNodes();
        UUID id = p.getUniqueId();
        MessageService messages = null;
        ImprovedHoppers instance = ImprovedHoppers.get();
        if (instance != null){
            messages = instance.getMessageService();
        }
        // The default of -1 means unlimited, unless a permission sets a number.
        int perPlayer = plugin.getConfig().getInt("general.limits.perPlayerLimit", -1);
        int limit = perPlayer;
        // The highest numbered limit permission overrides the configured value
        for (int i = PERMISSION_CAP; i >= 0; i--){
            if (p.hasPermission("improvedhoppers.limit.player." + i)){
                // Scanning downward makes the highest granted number win. A player holding both .5
                // and .20 gets a limit of 20, and holding .0 gives 0, which blocks every
                // placement.
                limit = i; break;
            }
        }
        // Counts the player's nodes across the whole node map, in every world and on every island.
        long owned = nodes.values().stream().filter(n -> id.equals(n.getOwner())).count();
        // The check uses >= because it runs before the new node exists. With a limit of 3 and 3
        // owned nodes the player is blocked, and with 2 owned the player is allowed.
        if (limit >= 0 && owned >= limit){
            if (messages != null){
                String localized = messages.get("limits.messages.player-cap", "limit", limit);
                if (localized != null){
                    return localized;
                }
            }
            return Text.color("&cReached hopper limit (&f"+limit+"&c).");
        }

        int perIsland = plugin.getConfig().getInt("general.limits.perIslandLimit", -1);
        int islandLimit = perIsland;
        for (int i = PERMISSION_CAP; i >= 0; i--){
            if (p.hasPermission("improvedhoppers.limit.island." + i)){
                islandLimit = i; break;
            }
        }
        // The island cap is skipped when it is negative, or when getIslandId returns null for the
        // target location.
        if (islandLimit >= 0){
            String island = plugin.getIslandId(loc);
            if (island != null){
                // Counts nodes from every owner that sit on the same island. getIslandId is called
                // once per node in the map.
                long count = nodes.values().stream().filter(n -> {
                    String other = plugin.getIslandId(n.getLocation());
                    return island.equals(other);
                }).count();
                if (count >= islandLimit){
                    if (messages != null){
                        String localized = messages.get("limits.messages.island-cap", "limit", islandLimit);
                        if (localized != null){
                            return localized;
                        }
                    }
                    return Text.color("&cIsland hopper limit reached (&f"+islandLimit+"&c).");
                }
            }
        }
        return null;
    }

    /**
     * Starts from defaultTrusted (default 1), lets the highest permission number replace it, and
     * then clamps the result to maxTrusted. For example, holding .trusted.20 with maxTrusted 8
     * returns 8. A negative maxTrusted turns the clamp off.
     */
    public static int getTrustLimit(Player p){
        ImprovedHoppers plugin = ImprovedHoppers.get();
        int def = plugin.getConfig().getInt("general.limits.defaultTrusted", 1);
        int max = plugin.getConfig().getInt("general.limits.maxTrusted", 8);
        int limit = def;
        for (int i = PERMISSION_CAP; i >= 0; i--){
            if (p.hasPermission("improvedhoppers.limit.trusted." + i)){
                limit = i; break;
            }
        }
        if (max >= 0 && limit > max) limit = max;
        return limit;
    }
}
