// Stand-in server part (not any real plug-in): presents the optional plug-ins that ImprovedHoppers
// hooks into (LuckPerms, BentoBox, SuperiorSkyblock2, DecentHolograms), chosen with `--with`.
package standin.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class OptionalPlugins {
    /** The plug-in names `--with` accepts (in any letter case), as the plug-in looks them up. */
    public static final List<String> NAMES = List.of("LuckPerms", "BentoBox", "SuperiorSkyblock2", "DecentHolograms");

    private static StandInLuckPerms luckPerms;

    private OptionalPlugins() {
    }

    /**
     * Registers each named plug-in as present. Called after the worlds exist and before the
     * plug-in loads. BentoBox, SuperiorSkyblock2 and DecentHolograms need nothing more: their API
     * stand-ins answer once the plug-in is listed; LuckPerms also registers its API instance.
     */
    public static void install(Set<String> names) {
        for (String name : names) {
            String known = NAMES.stream().filter(n -> n.equalsIgnoreCase(name.trim())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("unknown plug-in '" + name
                            + "' for --with; known: " + String.join(",", NAMES)));
            Bukkit.getPluginManager().addStandInPlugin(known);
            if (known.equals("LuckPerms") && luckPerms == null) {
                luckPerms = new StandInLuckPerms();
                luckPerms.register();
            }
        }
    }

    /** After the `perm` command: LuckPerms recalculates the player's data and says so. */
    public static void permissionChanged(Player player) {
        if (luckPerms != null) {
            luckPerms.recalculated(player);
        }
    }

    /** One line a hologram, by name: `<name> at <world> <x> <y> <z>: <line> | <line>`. */
    public static List<String> hologramLines() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Hologram> e : DHAPI.standInHolograms().entrySet()) {
            Location l = e.getValue().getLocation();
            String where = (l.getWorld() != null ? l.getWorld().getName() : "?") + ' '
                    + l.getX() + ' ' + l.getY() + ' ' + l.getZ();
            out.add(e.getKey() + " at " + where + ": " + String.join(" | ", e.getValue().getLines()));
        }
        return out;
    }

    /** On server stop, so the next in-process server starts without any of them. */
    public static void reset() {
        if (luckPerms != null) {
            luckPerms.unregister();
            luckPerms = null;
        }
        DHAPI.standInHolograms().clear();
    }
}
