package net.norvolio.improvedhoppers.task;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.ParticleCompat;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Spawns a colored redstone particle that travels along the edges of a cube around each hopper.
 */
public class HopperParticleTask extends BukkitRunnable {
    private static final double RADIUS = 0.5;   // half of 1 block edge
    /**
     * Radians added per run; one trip around all 12 edges takes 2π / 0.10, about 63 runs.
     */
    private static final double STEP = 0.10;    // angle advance per run

    private final ImprovedHoppers plugin;
    private double angle = 0.0;

    public HopperParticleTask(ImprovedHoppers plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // The angle grows without bound and is reduced modulo 2π when used.
        angle = angle + STEP;
        for (HopperNode node : plugin.getNodes().values()) {
            Location hopperLocation = node.getLocation();
            World world = hopperLocation.getWorld();
            int chunkX = hopperLocation.getBlockX() >> 4;
            int chunkZ = hopperLocation.getBlockZ() >> 4;
            if (world == null || !world.isChunkLoaded(chunkX, chunkZ)) continue;
            spawnCube(world, hopperLocation, node.getColorR(), node.getColorG(), node.getColorB());
        }
    }

    private void spawnCube(World world, Location base, int r, int g, int b) {
        // Animate by moving a single point around the cube's 12 edges over one full revolution.
        double t = angle % (2.0 * Math.PI);
        // Maps one revolution onto 12 equal edge segments. Example: t = π gives progress 6.0, edge
        // 6 at its start.
        double progress = (t / (2.0 * Math.PI)) * 12.0; // 0..12 -> edges
        // t stays below 2π, so edge stays in 0..11 and never matches no case.
        int edge = (int) progress;            // 0..11
        double pos = progress - edge;         // 0..1 within edge

        double s = RADIUS; // half edge
        double x = 0, y = 0, z = 0;

        switch (edge) {
            // bottom face edges (y = -s)
            case 0: x = -s + (2*s)*pos; y = -s; z = -s; break; // x increases
            case 1: x = s; y = -s; z = -s + (2*s)*pos; break; // z increases
            case 2: x = s - (2*s)*pos; y = -s; z = s; break;  // x decreases
            case 3: x = -s; y = -s; z = s - (2*s)*pos; break;  // z decreases

            // vertical edges (bottom -> top)
            case 4: x = -s; y = -s + (2*s)*pos; z = -s; break;
            case 5: x = s;  y = -s + (2*s)*pos; z = -s; break;
            case 6: x = s;  y = -s + (2*s)*pos; z = s;  break;
            case 7: x = -s; y = -s + (2*s)*pos; z = s;  break;

            // top face edges (y = +s)
            case 8:  x = -s + (2*s)*pos; y = s; z = -s; break;
            case 9:  x = s; y = s; z = -s + (2*s)*pos; break;
            case 10: x = s - (2*s)*pos; y = s; z = s; break;
            case 11: x = -s; y = s; z = s - (2*s)*pos; break;
        }

        double baseX = base.getX() + 0.5;
        // Lifts the cube 0.7 instead of 0.5 above the block corner, so it sits 0.2 above the
        // block's center.
        double baseY = base.getY() + 0.7;
        double baseZ = base.getZ() + 0.5;

        ParticleCompat.spawnRedstone(world, baseX + x, baseY + y, baseZ + z, r, g, b, 1.0F);
    }
}
