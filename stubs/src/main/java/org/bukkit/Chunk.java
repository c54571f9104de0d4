// Stand-in for Bukkit's org.bukkit.Chunk (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16x16 column of a world, loaded or not; the world keeps one per chunk position. */
public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    /** Loads the chunk; always succeeds here. */
    public boolean load() {
        world.loadChunk(x, z);
        return true;
    }

    /** Unloads the chunk (console `chunk ... unload`); its blocks and entities stay as they are. */
    public boolean unload() {
        return world.unloadChunk(x, z);
    }

    public Entity[] getEntities() {
        return world.entitiesIn(x, z);
    }

    @Override
    public String toString() {
        return "Chunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
