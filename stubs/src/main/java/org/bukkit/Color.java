// Stand-in for Bukkit's org.bukkit.Color (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

/** An RGB colour, as particle dust takes it. */
public final class Color {

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** Each component must lie in 0..255, as in Bukkit. */
    public static Color fromRGB(int red, int green, int blue) {
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new IllegalArgumentException("Colour component out of range 0..255: " + red + "," + green + "," + blue);
        }
        return new Color(red, green, blue);
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
