// Stand-in for Bukkit's org.bukkit.DyeColor (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

/**
 * The sixteen dye colours in Minecraft's order; the legacy wool data value is the ordinal and the
 * legacy dye data value its mirror (15 - ordinal), as in the old numeric item data.
 */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY,
    LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    @Deprecated
    public byte getWoolData() {
        return (byte) ordinal();
    }

    @Deprecated
    public byte getDyeData() {
        return (byte) (15 - ordinal());
    }
}
