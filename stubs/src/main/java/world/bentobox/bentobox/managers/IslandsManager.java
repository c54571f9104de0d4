// Stand-in for BentoBox's world.bentobox.bentobox.managers.IslandsManager (not the real API): only
// what ImprovedHoppers calls (getIslandAt); islands are the fixed squares of standin.hooks.IslandGrid.
package world.bentobox.bentobox.managers;

import java.util.Optional;

import org.bukkit.Location;

import standin.hooks.IslandGrid;
import world.bentobox.bentobox.database.objects.Island;

public class IslandsManager {
    private final IslandWorldManager iwm;

    public IslandsManager(IslandWorldManager iwm) {
        this.iwm = iwm;
    }

    public Optional<Island> getIslandAt(Location location) {
        if (!iwm.inWorld(location.getWorld())) return Optional.empty();
        // An island is always present here, where BentoBox gives empty when no island is at the
        // location.
        return Optional.of(new Island(IslandGrid.islandAt("BentoBox", location).toString()));
    }
}
