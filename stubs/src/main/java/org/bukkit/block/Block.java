// Stand-in for Bukkit's org.bukkit.block.Block (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/**
 * One block of a world. The world keeps one Block per position (get it with World.getBlockAt).
 * A container block (chest, trapped chest, barrel, hopper, furnace, blast furnace, smoker,
 * dispenser, dropper) owns its inventory and custom name from setType until its type changes.
 * A chest or trapped chest set beside an unjoined one of the same kind (looked for north, south,
 * east, west) joins it into a double chest; changing either half's type splits them again.
 */
public class Block {

    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    // Type and chest fields change under the world's lock; all are volatile for readers on other threads.
    private volatile Material type = Material.AIR;
    private volatile BlockState containerState;
    private volatile Inventory inventory;
    private volatile String customName;
    private volatile Block partner;
    private volatile DoubleChest doubleChest;
    private volatile org.bukkit.block.data.type.Chest.Type chestType = org.bukkit.block.data.type.Chest.Type.SINGLE;
    private volatile BlockFace facing = BlockFace.NORTH;

    /** Made by World.getBlockAt only. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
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

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * Setting the type it already has changes nothing; any other type discards the old container
     * (its items and name are gone) and creates the new type's one, empty.
     */
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored, so neighbours are never updated, unlike Bukkit when it is true.
        synchronized (world) {
            if (type == this.type) {
                return;
            }
            removeContainer();
            this.type = type;
            createContainer();
        }
    }

    /** A container's live state (the same object while the type stays), else a plain state. */
    public BlockState getState() {
        BlockState state = containerState;
        return state != null ? state : new BlockState(this);
    }

    public BlockState getState(boolean useSnapshot) {
        // useSnapshot is ignored and the live state comes back either way, where Paper gives a
        // snapshot when it is true.
        return getState();
    }

    /** For chests the chest data (type SINGLE, LEFT or RIGHT, and facing), else plain data. */
    public BlockData getBlockData() {
        synchronized (world) {
            // Only chests get typed data here; in Bukkit a hopper, furnace or dispenser also gives
            // its own BlockData subtype.
            if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
                return new org.bukkit.block.data.type.Chest(chestType, facing);
            }
            return new BlockData();
        }
    }

    // ----- for the container states of this package -----

    Inventory ownInventory() {
        return inventory;
    }

    String customName() {
        return customName;
    }

    void setCustomName(String name) {
        customName = name;
    }

    DoubleChest doubleChest() {
        return doubleChest;
    }

    // ----- containers -----

    private void createContainer() {
        BlockState state;
        InventoryType inventoryType;
        int size;
        switch (type) {
            case CHEST, TRAPPED_CHEST -> {
                state = new Chest(this);
                inventoryType = InventoryType.CHEST;
                size = 27;
            }
            case BARREL -> {
                state = new Barrel(this);
                inventoryType = InventoryType.BARREL;
                size = 27;
            }
            case HOPPER -> {
                state = new Hopper(this);
                inventoryType = InventoryType.HOPPER;
                size = 5;
            }
            case FURNACE -> {
                state = new Furnace(this);
                inventoryType = InventoryType.FURNACE;
                size = 3;
            }
            case BLAST_FURNACE -> {
                state = new Furnace(this);
                inventoryType = InventoryType.BLAST_FURNACE;
                size = 3;
            }
            case SMOKER -> {
                state = new Furnace(this);
                inventoryType = InventoryType.SMOKER;
                size = 3;
            }
            case DISPENSER -> {
                state = new Dispenser(this);
                inventoryType = InventoryType.DISPENSER;
                size = 9;
            }
            case DROPPER -> {
                state = new Dropper(this);
                inventoryType = InventoryType.DROPPER;
                size = 9;
            }
            default -> {
                return;
            }
        }
        // The inventory finds the custom name and the location through its holder, the state.
        inventory = new Inventory((Container) state, inventoryType, size, null);
        containerState = state;
        if (state instanceof Chest) {
            // Joining on setType is this stub's own; in Minecraft setType leaves the chest SINGLE,
            // and only placement joins it.
            joinNeighbourChest();
        }
    }

    private void removeContainer() {
        Block other = partner;
        if (other != null) {
            other.partner = null;
            other.doubleChest = null;
            other.chestType = org.bukkit.block.data.type.Chest.Type.SINGLE;
        }
        partner = null;
        doubleChest = null;
        chestType = org.bukkit.block.data.type.Chest.Type.SINGLE;
        facing = BlockFace.NORTH;
        containerState = null;
        inventory = null;
        customName = null;
    }

    /**
     * Joins the first unjoined chest of the same kind beside this one. The pair faces north when
     * it lies along x and west when it lies along z; the half whose partner is clockwise of the
     * facing (east of a north-facing pair, north of a west-facing one) is LEFT, as in Minecraft.
     */
    private void joinNeighbourChest() {
        for (BlockFace side : SIDES) {
            Block other = getRelative(side);
            if (other.type != type || other.partner != null) {
                continue;
            }
            BlockFace pairFacing = side == BlockFace.EAST || side == BlockFace.WEST ? BlockFace.NORTH : BlockFace.WEST;
            BlockFace clockwise = pairFacing == BlockFace.NORTH ? BlockFace.EAST : BlockFace.NORTH;
            Block leftHalf = side == clockwise ? this : other;
            Block rightHalf = leftHalf == this ? other : this;
            leftHalf.chestType = org.bukkit.block.data.type.Chest.Type.LEFT;
            rightHalf.chestType = org.bukkit.block.data.type.Chest.Type.RIGHT;
            leftHalf.facing = pairFacing;
            rightHalf.facing = pairFacing;
            partner = other;
            other.partner = this;
            // Minecraft puts the RIGHT half's slots first.
            DoubleChest pair = new DoubleChest(rightHalf, leftHalf);
            doubleChest = pair;
            other.doubleChest = pair;
            return;
        }
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + type + "}";
    }
}
