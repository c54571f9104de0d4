// Stand-in for DecentHolograms' eu.decentsoftware.holograms.api.holograms.Hologram (not the real
// API): a hologram at a location with its text lines, kept in memory by DHAPI under its name.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class Hologram {
    private final Location location;
    private List<String> lines;

    public Hologram(Location location, List<String> lines) {
        this.location = location;
        this.lines = new ArrayList<>(lines);
    }

    public Location getLocation() {
        return location;
    }

    /** Stand-in extra (DHAPI and the `holograms` command): the lines shown, top first. */
    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = new ArrayList<>(lines);
    }
}
