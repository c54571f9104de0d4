// Stand-in for DecentHolograms' eu.decentsoftware.holograms.api.DHAPI (not the real API): only the
// static methods ImprovedHoppers's HologramManager reaches by reflection, with those exact
// parameter types; holograms are kept in memory by name.
package eu.decentsoftware.holograms.api;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import org.bukkit.Location;

public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new TreeMap<>();

    private DHAPI() {
    }

    public static Hologram getHologram(String name) {
        return HOLOGRAMS.get(name);
    }

    public static Hologram createHologram(String name, Location location, List<String> lines) {
        // As in DecentHolograms, a name can only be used by one hologram at a time.
        if (HOLOGRAMS.containsKey(name)) {
            throw new IllegalArgumentException("Hologram with that name already exists: " + name);
        }
        Hologram hologram = new Hologram(location.clone(), lines);
        HOLOGRAMS.put(name, hologram);
        return hologram;
    }

    public static void setHologramLines(Hologram hologram, List<String> lines) {
        hologram.setLines(lines);
    }

    public static void removeHologram(String name) {
        HOLOGRAMS.remove(name);
    }

    /** Stand-in extra for the server's `holograms` command and reset: the live map, by name. */
    public static Map<String, Hologram> standInHolograms() {
        return HOLOGRAMS;
    }
}
