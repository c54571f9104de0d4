// Stand-in for SuperiorSkyblock2's com.bgsoftware.superiorskyblock.api.island.Island (not the real
// API; an interface there, a plain class here): only what ImprovedHoppers calls (getUniqueId).
package com.bgsoftware.superiorskyblock.api.island;

import java.util.UUID;

public class Island {
    private final UUID uniqueId;

    public Island(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
