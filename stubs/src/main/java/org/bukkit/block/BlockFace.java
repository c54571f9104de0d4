// Stand-in for Bukkit's org.bukkit.block.BlockFace (not the real API): only what ImprovedHoppers calls.
package org.bukkit.block;

/** The six sides of a block (north is -z, east is +x, as in Minecraft) and the block itself. */
public enum BlockFace {
    /**
     * Bukkit's diagonal faces, such as NORTH_EAST, are absent here.
     */
    NORTH(0, 0, -1),
    EAST(1, 0, 0),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0),
    SELF(0, 0, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }
}
