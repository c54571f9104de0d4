// Stand-in for Bukkit's org.bukkit.World (not the real API): only what ImprovedHoppers calls,
// plus what the stand-in server's console needs (see /tmp/brief/world-api.md).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.inventory.ItemStack;

/**
 * A world: blocks by coordinates (AIR until set), chunks that are all loaded at start and can be
 * unloaded and loaded again, and the item, orb and bottle entities spawned into it. Blocks keep
 * their data whether their chunk is loaded or not.
 */
public class World {

    /** Particles spawned in any world since the last drainParticles, by kind ("DUST r,g,b" for dust). */
    private static final Map<String, Integer> PARTICLES = new TreeMap<>();

    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final Map<Long, Block> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Set<Long> unloadedChunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();

    public World(String name, Environment environment) {
        this(name, environment, UUID.randomUUID());
    }

    public World(String name, Environment environment, UUID uid) {
        this.name = name;
        this.environment = environment;
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    // ----- blocks -----

    public Block getBlockAt(int x, int y, int z) {
        // Each call returns the same Block object for a position, unlike Bukkit, which builds a
        // new one each time.
        return blocks.computeIfAbsent(blockKey(x, y, z), k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** x and z in 26 bits each and y in 12, as Minecraft packs block positions. */
    private static long blockKey(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The blocks of this type in loaded chunks (the server's ordinary hoppers tick these). */
    public List<Block> loadedBlocksOf(Material type) {
        List<Block> found = new ArrayList<>();
        for (Block block : blocks.values()) {
            if (block.getType() == type && isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
                found.add(block);
            }
        }
        return found;
    }

    // ----- chunks -----

    /** The chunk with these chunk coordinates; getting it does not load it. */
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(chunkKey(x, z), k -> new Chunk(this, x, z));
    }

    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public boolean isChunkLoaded(int x, int z) {
        // Every chunk counts as loaded until unloadChunk, unlike Bukkit, where a chunk nobody has
        // loaded is not loaded.
        return !unloadedChunks.contains(chunkKey(x, z));
    }

    public void loadChunk(int x, int z) {
        unloadedChunks.remove(chunkKey(x, z));
    }

    boolean unloadChunk(int x, int z) {
        unloadedChunks.add(chunkKey(x, z));
        return true;
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** The live entities standing in that chunk. */
    Entity[] entitiesIn(int chunkX, int chunkZ) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location l = entity.getLocation();
            if (l.getWorld() == this && l.getBlockX() >> 4 == chunkX && l.getBlockZ() >> 4 == chunkZ) {
                found.add(entity);
            }
        }
        return found.toArray(new Entity[0]);
    }

    // ----- entities -----

    /** Live entities; removed ones are dropped from the world here. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    public Item dropItem(Location location, ItemStack item) {
        if (item == null) {
            throw new IllegalArgumentException("Cannot drop a null item");
        }
        Item entity = new Item(location.clone(), item.clone());
        entities.add(entity);
        return entity;
    }

    /** As dropItem, at a random spot up to a quarter block off the location on x and z. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location spot = location.clone().add(random.nextDouble(-0.25, 0.25), 0, random.nextDouble(-0.25, 0.25));
        return dropItem(spot, item);
    }

    /** Spawns an experience orb (0 xp) or a thrown experience bottle; item entities come from dropItem. */
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        Entity entity;
        if (clazz == ExperienceOrb.class) {
            entity = new ExperienceOrb(location.clone());
        } else if (clazz == ThrownExpBottle.class) {
            entity = new ThrownExpBottle(location.clone());
        } else {
            // Other classes throw here, unlike Bukkit, which spawns any spawnable entity type.
            throw new IllegalArgumentException("Cannot spawn an entity of " + clazz.getName());
        }
        entities.add(entity);
        return clazz.cast(entity);
    }

    // ----- particles, effects -----

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, null, false);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data, false);
    }

    /**
     * Checks the data type as Bukkit does and counts the particles: count of them, or one when
     * count is 0 (the offsets then carry a colour or speed).
     */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {
        if (data != null && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("Particle " + particle + " takes " + particle.getDataType().getName()
                    + ", not " + data.getClass().getName());
        }
        // Nothing reaches players: the position, offsets, extra and force are ignored, and only
        // the count per kind is kept.
        String key = particle.name();
        if (data instanceof Particle.DustOptions dust) {
            Color c = dust.getColor();
            key = key + " " + c.getRed() + "," + c.getGreen() + "," + c.getBlue();
        }
        synchronized (PARTICLES) {
            PARTICLES.merge(key, Math.max(1, count), Integer::sum);
        }
    }

    /** The particles counted since the last call (sorted by key), and starts a new count. */
    public static Map<String, Integer> drainParticles() {
        synchronized (PARTICLES) {
            Map<String, Integer> drained = new TreeMap<>(PARTICLES);
            PARTICLES.clear();
            return drained;
        }
    }

    /** Legacy effects show nothing here (this stand-in has no Effect constants). */
    public void playEffect(Location location, Effect effect, int data) {
    }

    public Spigot spigot() {
        return spigot;
    }

    /** The Spigot extras of a world; the old playEffect with particle offsets is absent, as on 1.21. */
    public static class Spigot {
    }

    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
