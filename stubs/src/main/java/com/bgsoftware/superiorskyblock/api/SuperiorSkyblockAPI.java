// Stand-in for SuperiorSkyblock2's com.bgsoftware.superiorskyblock.api.SuperiorSkyblockAPI (not the
// real API): only what ImprovedHoppers calls (getIslandAt); islands are the fixed squares of
// standin.hooks.IslandGrid.
package com.bgsoftware.superiorskyblock.api;

import com.bgsoftware.superiorskyblock.api.island.Island;

import org.bukkit.Location;

import standin.hooks.IslandGrid;

public final class SuperiorSkyblockAPI {
    private SuperiorSkyblockAPI() {
    }

    public static Island getIslandAt(Location location) {
        // Never null here; the real API gives null where no island lies.
        return new Island(IslandGrid.islandAt("SuperiorSkyblock2", location));
    }
}
