/*
 * Records where a hopper link points: a link type, a world name, a primary block position and an
 * optional second position, plus the furnace slot it feeds and a smelt flag. Locations are rebuilt
 * on each call from the world name through Bukkit, so while that world is not loaded every
 * location getter returns null. addSecondLocation, containsLocation and removeLocation compare
 * whole blocks through LocationUtils, and removeLocation moves the second position into the
 * primary when the primary is removed. resolveLocation prefers whichever position has a loaded
 * chunk and a block with an inventory that HopperNode accepts for this type.
 */
package net.norvolio.improvedhoppers.model;

import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.LocationUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public class Link {
    private final LinkType type;
    private final String worldName;
    /**
     * Not final because removeLocation overwrites the primary with the second position.
     */
    private int x;
    private int y;
    private int z;
    /**
     * hasSecondLocation counts the second position as present only when all three of these are
     * non-null.
     */
    private Integer secondX;
    private Integer secondY;
    private Integer secondZ;
    private final FurnaceSlot furnaceSlot;
    private boolean smelt = false;

    public Link(LinkType type, Location location, FurnaceSlot slot) {
        this(type, location, null, slot);
    }

    public Link(LinkType type, String worldName, int x, int y, int z, FurnaceSlot slot) {
        this(type, worldName, x, y, z, null, null, null, slot);
    }

    /**
     * World name and primary coordinates come from primary when it is non-null, else from
     * secondary, else a null world at 0,0,0; the second coordinates come from secondary only. So
     * with primary null and a secondary given, the secondary block fills both the primary and the
     * second coordinates.
     */
    public Link(LinkType type, Location primary, Location secondary, FurnaceSlot slot) {
        this(type,
            primary != null && primary.getWorld() != null ? primary.getWorld().getName()
                : (secondary != null && secondary.getWorld() != null ? secondary.getWorld().getName() : null),
            primary != null ? primary.getBlockX() : (secondary != null ? secondary.getBlockX() : 0),
            primary != null ? primary.getBlockY() : (secondary != null ? secondary.getBlockY() : 0),
            primary != null ? primary.getBlockZ() : (secondary != null ? secondary.getBlockZ() : 0),
            secondary != null ? Integer.valueOf(secondary.getBlockX()) : null,
            secondary != null ? Integer.valueOf(secondary.getBlockY()) : null,
            secondary != null ? Integer.valueOf(secondary.getBlockZ()) : null,
            slot);
    }

    public Link(LinkType type, String worldName, int x, int y, int z, Integer secondX, Integer secondY, Integer secondZ,
            FurnaceSlot slot) {
        this.type = type;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.secondX = secondX;
        this.secondY = secondY;
        this.secondZ = secondZ;
        // A null slot becomes INPUT, so getFurnaceSlot never returns null.
        this.furnaceSlot = slot == null ? FurnaceSlot.INPUT : slot;
    }

    public LinkType getType() {
        return type;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public FurnaceSlot getFurnaceSlot() {
        return furnaceSlot;
    }

    public boolean isSmelt() {
        return smelt;
    }

    public void setSmelt(boolean smelt) {
        this.smelt = smelt;
    }

    public boolean hasSecondLocation() {
        return secondX != null && secondY != null && secondZ != null;
    }

    public Integer getSecondX() {
        return secondX;
    }

    public Integer getSecondY() {
        return secondY;
    }

    public Integer getSecondZ() {
        return secondZ;
    }

    public World getWorld() {
        // Bukkit.getWorld gives null for a world that is not loaded, and every location built from
        // this link is then null.
        return worldName == null ? null : Bukkit.getWorld(worldName);
    }

    public Location getLocation() {
        World w = getWorld();
        if (w == null) {
            return null;
        }
        return new Location(w, x, y, z);
    }

    public Location getSecondLocation() {
        if (!hasSecondLocation()) {
            return null;
        }
        World w = getWorld();
        if (w == null) {
            return null;
        }
        return new Location(w, secondX.intValue(), secondY.intValue(), secondZ.intValue());
    }

    /**
     * Returns false and changes nothing when the location is null, has no world, lies in another
     * world, or is the block already stored as primary or second. Otherwise it replaces any
     * earlier second position with this block, so a link holds at most two positions.
     */
    public boolean addSecondLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        if (worldName == null || !location.getWorld().getName().equals(worldName)) {
            return false;
        }
        Location blockLoc = LocationUtils.blockLocation(location);
        if (LocationUtils.sameBlock(getLocation(), blockLoc)) {
            return false;
        }
        if (LocationUtils.sameBlock(getSecondLocation(), blockLoc)) {
            return false;
        }
        this.secondX = blockLoc.getBlockX();
        this.secondY = blockLoc.getBlockY();
        this.secondZ = blockLoc.getBlockZ();
        return true;
    }

    public boolean containsLocation(Location location) {
        if (location == null) {
            return false;
        }
        Location blockLoc = LocationUtils.blockLocation(location);
        return LocationUtils.sameBlock(getLocation(), blockLoc) || LocationUtils.sameBlock(getSecondLocation(), blockLoc);
    }

    /**
     * Example: with primary (1,64,1) and second (5,64,5), removing (1,64,1) moves the primary to
     * (5,64,5), clears the second and returns UPDATED. Removing (5,64,5) next returns REMOVED and
     * leaves the coordinates untouched, so deciding what to do with a link that has lost its last
     * position is left to the caller.
     */
    public LocationUpdateResult removeLocation(Location location) {
        if (location == null) {
            return LocationUpdateResult.NOT_MATCHED;
        }
        Location blockLoc = LocationUtils.blockLocation(location);
        Location primary = getLocation();
        if (LocationUtils.sameBlock(primary, blockLoc)) {
            if (hasSecondLocation()) {
                // The second location takes over as primary
                Location second = getSecondLocation();
                if (second != null) {
                    this.x = second.getBlockX();
                    this.y = second.getBlockY();
                    this.z = second.getBlockZ();
                }
                clearSecondLocation();
                return LocationUpdateResult.UPDATED;
            }
            return LocationUpdateResult.REMOVED;
        }
        Location second = getSecondLocation();
        if (LocationUtils.sameBlock(second, blockLoc)) {
            clearSecondLocation();
            return LocationUpdateResult.UPDATED;
        }
        return LocationUpdateResult.NOT_MATCHED;
    }

    /**
     * Falls back to the primary when neither position is active, or to the second when the
     * primary's world is unloaded. A non-null result therefore does not prove the block can take
     * items.
     */
    public Location resolveLocation() {
        if (type == LinkType.VOID) {
            return null;
        }
        Location primary = getLocation();
        if (isActive(primary)) {
            return primary;
        }
        Location secondary = getSecondLocation();
        if (isActive(secondary)) {
            return secondary;
        }
        return primary != null ? primary : secondary;
    }

    public boolean isPrimary(Location location) {
        return LocationUtils.sameBlock(getLocation(), location);
    }

    public void clearSecondLocation() {
        this.secondX = null;
        this.secondY = null;
        this.secondZ = null;
    }

    private boolean isActive(Location location) {
        if (location == null) {
            return false;
        }
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        // Chunk coordinates are block coordinates shifted right by 4; for example, x = 37 gives
        // chunk 2 and x = -1 gives chunk -1. A position in an unloaded chunk counts as inactive,
        // and its block is not read.
        if (!world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            return false;
        }
        Block block = world.getBlockAt(location);
        if (type == LinkType.VOID) {
            return false;
        }
        if (InventoryUtils.getInventory(block) == null) {
            return false;
        }
        // Even a block with an inventory is active only when HopperNode.isValidTarget accepts it
        // for this link's type.
        return HopperNode.isValidTarget(type, block);
    }

    /**
     * Result of removeLocation: NOT_MATCHED when neither position is the block, UPDATED when one
     * position remains, REMOVED when the only position matched.
     */
    public enum LocationUpdateResult {
        NOT_MATCHED,
        UPDATED,
        REMOVED
    }
}
