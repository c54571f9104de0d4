// Stand-in for BentoBox's world.bentobox.bentobox.managers.IslandWorldManager (not the real API):
// only what ImprovedHoppers calls (inWorld).
package world.bentobox.bentobox.managers;

import org.bukkit.World;

public class IslandWorldManager {
    /** Every world of the stand-in server is a game-mode (island) world. */
    public boolean inWorld(World world) {
        return world != null;
    }
}
