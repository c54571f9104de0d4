// Stand-in for Bukkit's org.bukkit.util.BlockIterator (not the real API): only what ImprovedHoppers calls.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

/**
 * The blocks a line of sight passes through, in order, starting with the block holding the eye,
 * up to maxDistance blocks along the line (0: no limit, as in Bukkit). Walks the voxel grid one
 * face crossing at a time, so no block the line passes is skipped.
 */
public class BlockIterator implements Iterator<Block> {

    private final World world;
    private final int maxDistance;
    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final double deltaX;
    private final double deltaY;
    private final double deltaZ;
    private double nextX;
    private double nextY;
    private double nextZ;
    private int blockX;
    private int blockY;
    private int blockZ;
    /** Distance along the line at which the current block is entered. */
    private double entered;

    public BlockIterator(LivingEntity entity, int maxDistance) {
        this(entity.getEyeLocation(), maxDistance);
    }

    private BlockIterator(Location start, int maxDistance) {
        this.world = start.getWorld();
        this.maxDistance = maxDistance;
        Vector dir = start.getDirection();
        double dx = dir.getX();
        double dy = dir.getY();
        double dz = dir.getZ();
        blockX = start.getBlockX();
        blockY = start.getBlockY();
        blockZ = start.getBlockZ();
        stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        deltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        deltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        nextX = firstCrossing(start.getX(), blockX, dx);
        nextY = firstCrossing(start.getY(), blockY, dy);
        nextZ = firstCrossing(start.getZ(), blockZ, dz);
        entered = 0;
    }

    /** Distance along the line to the first grid plane crossed on one axis. */
    private static double firstCrossing(double pos, int block, double d) {
        if (d > 0) {
            return (block + 1 - pos) / d;
        }
        if (d < 0) {
            return (pos - block) / -d;
        }
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public boolean hasNext() {
        return maxDistance <= 0 || entered <= maxDistance;
    }

    @Override
    public Block next() {
        if (!hasNext()) {
            throw new NoSuchElementException("Reached the end of the line of sight");
        }
        Block current = world.getBlockAt(blockX, blockY, blockZ);
        if (nextX <= nextY && nextX <= nextZ) {
            entered = nextX;
            blockX += stepX;
            nextX += deltaX;
        } else if (nextY <= nextZ) {
            entered = nextY;
            blockY += stepY;
            nextY += deltaY;
        } else {
            entered = nextZ;
            blockZ += stepZ;
            nextZ += deltaZ;
        }
        return current;
    }
}
