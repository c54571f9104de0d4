// Stand-in for Bukkit's org.bukkit.Particle (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/**
 * The particle kinds the plug-in spawns, under their 1.21 names (DUST, ITEM); the pre-1.20.5
 * names (REDSTONE, ITEM_CRACK) are absent, as on a 1.21 server.
 */
public enum Particle {
    DUST(DustOptions.class),
    ITEM(ItemStack.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The type of the data this particle needs (Void when it takes none). */
    public Class<?> getDataType() {
        return dataType;
    }

    /** Colour and size of a dust particle (only the colour shows on the console). */
    public static class DustOptions {
        private final Color color;

        /**
         * The size is ignored here; Bukkit keeps it for getSize.
         */
        public DustOptions(Color color, float size) {
            if (color == null) {
                throw new IllegalArgumentException("color must not be null");
            }
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }
}
