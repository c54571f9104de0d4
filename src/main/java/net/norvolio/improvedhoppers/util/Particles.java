/*
 * Draws particle effects in a world: dotted lines between two points, item or dust trails along
 * them, two orbiting points around a hopper, and wireframe boxes around a block or a joined pair
 * of chests. Each line-based effect samples points along the segment no more than a sixth of a
 * block apart and hands each point to ParticleCompat to spawn. The static initializer resolves an
 * item particle handle and the reflective chest-data accessors once per class load. Where these
 * are missing, the fields stay null and the code takes fallback paths.
 */
package net.norvolio.improvedhoppers.util;

import java.lang.reflect.Method;

import net.norvolio.improvedhoppers.ImprovedHoppers;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Particles {

    /**
     * Handle from ParticleCompat used for item trails; null when obtaining it raised a
     * LinkageError.
     */
    private static final Object ITEM_TRANSFER_PARTICLE;
    /**
     * These four stay null when the block-data API is missing; resolution stops at the first
     * failure, so every field after it also stays null.
     */
    private static final Method BLOCK_GET_BLOCK_DATA;
    private static final Class<?> CHEST_DATA_CLASS;
    private static final Method CHEST_GET_TYPE;
    private static final Method CHEST_GET_FACING;

    static {
        Object particleHandle;
        try {
            particleHandle = ParticleCompat.getItemParticleHandle();
        } catch (LinkageError ignored) {
            particleHandle = null;
        }
        ITEM_TRANSFER_PARTICLE = particleHandle;

        Method blockGetData = null;
        Class<?> chestDataClass = null;
        Method chestGetType = null;
        Method chestGetFacing = null;
        try {
            blockGetData = Block.class.getMethod("getBlockData");
            chestDataClass = Class.forName("org.bukkit.block.data.type.Chest");
            chestGetType = chestDataClass.getMethod("getType");
            chestGetFacing = chestDataClass.getMethod("getFacing");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }

        BLOCK_GET_BLOCK_DATA = blockGetData;
        CHEST_DATA_CLASS = chestDataClass;
        CHEST_GET_TYPE = chestGetType;
        CHEST_GET_FACING = chestGetFacing;
    }

    /**
     * Spawns a dust particle at most every 1/6 block from a to b, with both ends included. steps =
     * ceil(dist*6) and point i lies i*dist/steps along the unit direction, so dist 1.0 gives steps
     * 6 and seven points, and dist 0.5 gives steps 3 and four points.
     */
    public static void drawLine(Location a, Location b, int r, int g, int bl) {
        World w = a.getWorld();
        // Nothing is drawn when a has no world or the endpoints lie in different worlds.
        if (w == null || !w.equals(b.getWorld())) return;

        Vector diff = b.toVector().subtract(a.toVector());
        double dist = diff.length();
        // Near-coincident points are skipped, which also keeps steps above zero for the division
        // below and avoids normalizing a zero-length vector.
        if (dist <= 0.0001) return;
        diff.normalize();

        int steps = (int) Math.ceil(dist * 6);
        for (int i = 0; i <= steps; i++) {
            Location p = a.clone().add(
                    diff.clone().multiply(i * (dist / steps)));
            ParticleCompat.spawnRedstone(p, r, g, bl, 1.0f);
        }
    }

    /**
     * Uses the same sampling as drawLine, but each point shows the sample item; a null sample
     * draws nothing.
     */
    public static void drawItemTransfer(Location a, Location b, ItemStack sample) {
        World w = a.getWorld();
        if (w == null || sample == null || !w.equals(b.getWorld())) {
            return;
        }

        Vector diff = b.toVector().subtract(a.toVector());
        double dist = diff.length();
        if (dist <= 0.0001) {
            return;
        }

        diff.normalize();
        int steps = (int) Math.ceil(dist * 6);
        // Decided once per call; if a spawn with the handle reports failure, that point and all
        // later points of this call use the legacy item crack, and each new call decides afresh.
        boolean useModernParticles = ParticleCompat.hasParticleSupport(ITEM_TRANSFER_PARTICLE);

        for (int i = 0; i <= steps; i++) {
            Location point = a.clone().add(diff.clone().multiply(i * (dist / steps)));
            double x = point.getX();
            double y = point.getY();
            double z = point.getZ();

            if (useModernParticles) {
                if (!ParticleCompat.spawnItemParticle(w, x, y, z, ITEM_TRANSFER_PARTICLE, sample)) {
                    useModernParticles = false;
                    ParticleCompat.spawnLegacyItemCrack(w, x, y, z, sample);
                }
            } else {
                ParticleCompat.spawnLegacyItemCrack(w, x, y, z, sample);
            }
        }
    }

    /**
     * Draws the same dotted dust line as drawLine, with identical sampling and arguments.
     */
    public static void drawDustTransfer(Location a, Location b, int r, int g, int bl) {
        World w = a.getWorld();
        if (w == null || !w.equals(b.getWorld())) return;

        Vector diff = b.toVector().subtract(a.toVector());
        double dist = diff.length();
        if (dist <= 0.0001) return;
        diff.normalize();

        int steps = (int) Math.ceil(dist * 6);
        for (int i = 0; i <= steps; i++) {
            Location p = a.clone().add(
                    diff.clone().multiply(i * (dist / steps)));
            ParticleCompat.spawnRedstone(p, r, g, bl, 1.0f);
        }
    }

    /**
     * Uses radius 0.4 and a trail 0.2 radians behind.
     */
    public static void drawHopperSphere(Location hopperLoc, double phase) {
        drawHopperSphere(hopperLoc, phase, 0.4D, 0.2D);
    }

    /**
     * Places two dust points on a sphere centred at hopperLoc: x = r·cos(p)·sin(p/2), y =
     * r·cos(p/2), z = r·sin(p)·sin(p/2), which is always at distance r from the centre. As p goes
     * from 0 through π to 2π the head moves from (0, r, 0) through (-r, 0, 0) to (0, -r, 0). The
     * second point follows trailOffset behind, and the colour is read from the plugin on each
     * call.
     */
    public static void drawHopperSphere(Location hopperLoc, double phase, double radius, double trailOffset) {
        World w = hopperLoc.getWorld();
        if (w == null) return;

        ImprovedHoppers plugin = ImprovedHoppers.get();
        ImprovedHoppers.RgbColor color = plugin.getHopperParticleColor();
        int r = color.r();
        int g = color.g();
        int b = color.b();

        double x1 = radius * Math.cos(phase) * Math.sin(phase * 0.5);
        double y1 = radius * Math.cos(phase * 0.5);
        double z1 = radius * Math.sin(phase) * Math.sin(phase * 0.5);

        Location p1 = hopperLoc.clone().add(x1, y1, z1);
        ParticleCompat.spawnRedstone(p1, r, g, b, 0.2f);

        double offset = phase - trailOffset;
        double x2 = radius * Math.cos(offset) * Math.sin(offset * 0.5);
        double y2 = radius * Math.cos(offset * 0.5);
        double z2 = radius * Math.sin(offset) * Math.sin(offset * 0.5);

        Location p2 = hopperLoc.clone().add(x2, y2, z2);
        ParticleCompat.spawnRedstone(p2, r, g, b, 0.2f);
    }

    /**
     * Draws the twelve edges of the unit cube whose minimum corner is the block location: four
     * bottom edges, four top edges, then four verticals. In pXYZ, a 1 marks an axis offset by one
     * block.
     */
    public static void outlineBlock(Block b, int r, int g, int bl) {
        Location l = b.getLocation();
        World w = l.getWorld();
        if (w == null) return;

        double x = l.getX();
        double y = l.getY();
        double z = l.getZ();
        Location p000 = new Location(w, x, y, z);
        Location p100 = new Location(w, x + 1, y, z);
        Location p001 = new Location(w, x, y, z + 1);
        Location p101 = new Location(w, x + 1, y, z + 1);
        Location p010 = new Location(w, x, y + 1, z);
        Location p110 = new Location(w, x + 1, y + 1, z);
        Location p011 = new Location(w, x, y + 1, z + 1);
        Location p111 = new Location(w, x + 1, y + 1, z + 1);

        drawLine(p000, p100, r, g, bl);
        drawLine(p100, p101, r, g, bl);
        drawLine(p101, p001, r, g, bl);
        drawLine(p001, p000, r, g, bl);

        drawLine(p010, p110, r, g, bl);
        drawLine(p110, p111, r, g, bl);
        drawLine(p111, p011, r, g, bl);
        drawLine(p011, p010, r, g, bl);

        drawLine(p000, p010, r, g, bl);
        drawLine(p100, p110, r, g, bl);
        drawLine(p001, p011, r, g, bl);
        drawLine(p101, p111, r, g, bl);
    }

    /**
     * Outlines one box covering both halves of a double chest, or only the block when no partner
     * is found. For halves at x 10 and 11 with z 5, the box runs from x 10 to 12 and z 5 to 6.
     * Height comes from chest alone, since a partner is always a horizontal neighbour.
     */
    public static void outlineDoubleChest(Block chest, int r, int g, int bl) {
        Block other = findAttachedChest(chest);
        if (other == null) {
            outlineBlock(chest, r, g, bl);
            return;
        }

        World w = chest.getWorld();
        double minX = Math.min(chest.getX(), other.getX());
        double minY = chest.getY();
        double minZ = Math.min(chest.getZ(), other.getZ());
        double maxX = Math.max(chest.getX(), other.getX()) + 1;
        double maxY = chest.getY() + 1;
        double maxZ = Math.max(chest.getZ(), other.getZ()) + 1;

        Location p000 = new Location(w, minX, minY, minZ);
        Location p100 = new Location(w, maxX, minY, minZ);
        Location p001 = new Location(w, minX, minY, maxZ);
        Location p101 = new Location(w, maxX, minY, maxZ);
        Location p010 = new Location(w, minX, maxY, minZ);
        Location p110 = new Location(w, maxX, maxY, minZ);
        Location p011 = new Location(w, minX, maxY, maxZ);
        Location p111 = new Location(w, maxX, maxY, maxZ);

        drawLine(p000, p100, r, g, bl);
        drawLine(p100, p101, r, g, bl);
        drawLine(p101, p001, r, g, bl);
        drawLine(p001, p000, r, g, bl);

        drawLine(p010, p110, r, g, bl);
        drawLine(p110, p111, r, g, bl);
        drawLine(p111, p011, r, g, bl);
        drawLine(p011, p010, r, g, bl);

        drawLine(p000, p010, r, g, bl);
        drawLine(p100, p110, r, g, bl);
        drawLine(p001, p011, r, g, bl);
        drawLine(p101, p111, r, g, bl);
    }

    /**
     * Returns null for anything but a chest or trapped chest. Where the server has chest block
     * data its answer stands, so a single chest is never joined to a neighbour; the neighbour
     * scan is used only on servers without it.
     */
    private static Block findAttachedChest(Block chestBlock) {
        if (!isChest(chestBlock)) {
            return null;
        }

        Block partner = findAttachedChestModern(chestBlock);
        if (partner != null || CHEST_DATA_CLASS != null) {
            return partner;
        }

        return findAttachedChestLegacy(chestBlock);
    }

    /**
     * Reads chest block data reflectively and returns the block on the other half. Returns null
     * for a single chest, missing API, other data types, a non-horizontal facing, or a neighbour
     * of a different material.
     */
    private static Block findAttachedChestModern(Block chestBlock) {
        if (BLOCK_GET_BLOCK_DATA == null || CHEST_DATA_CLASS == null || CHEST_GET_TYPE == null || CHEST_GET_FACING == null) {
            return null;
        }

        try {
            Object data = BLOCK_GET_BLOCK_DATA.invoke(chestBlock);
            if (!CHEST_DATA_CLASS.isInstance(data)) {
                return null;
            }

            Object type = CHEST_GET_TYPE.invoke(data);
            // A SINGLE chest has no partner. The type is compared by name so this class needs no
            // compile-time link to the chest data types.
            if (type == null || "SINGLE".equals(type.toString())) {
                return null;
            }

            BlockFace facing = (BlockFace) CHEST_GET_FACING.invoke(data);
            if (facing == null) {
                return null;
            }

            String chestType = type.toString();
            BlockFace relative;
            // A north-facing LEFT half has its partner to the east and any other type to the west;
            // the other facings rotate the same way.
            switch (facing) {
                case NORTH:
                    relative = "LEFT".equals(chestType) ? BlockFace.EAST : BlockFace.WEST;
                    break;
                case SOUTH:
                    relative = "LEFT".equals(chestType) ? BlockFace.WEST : BlockFace.EAST;
                    break;
                case WEST:
                    relative = "LEFT".equals(chestType) ? BlockFace.NORTH : BlockFace.SOUTH;
                    break;
                case EAST:
                    relative = "LEFT".equals(chestType) ? BlockFace.SOUTH : BlockFace.NORTH;
                    break;
                default:
                    return null;
            }

            Block candidate = chestBlock.getRelative(relative);
            // The neighbour must have exactly the same material, so a chest beside a trapped chest
            // is not paired.
            return candidate.getType() == chestBlock.getType() ? candidate : null;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Checks north, south, east, then west and returns the first neighbour of the same material;
     * with matching chests to the north and east, north wins.
     */
    private static Block findAttachedChestLegacy(Block chestBlock) {
        Material type = chestBlock.getType();
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block relative = chestBlock.getRelative(face);
            if (relative.getType() == type) {
                return relative;
            }
        }
        return null;
    }

    private static boolean isChest(Block block) {
        Material type = block.getType();
        return type == Material.CHEST || type == Material.TRAPPED_CHEST;
    }
}
