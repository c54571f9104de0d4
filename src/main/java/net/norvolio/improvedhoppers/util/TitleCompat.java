/*
 * Sends a title and subtitle to a player through whichever Player.sendTitle overload the server
 * has. Both overloads are probed once by reflection at class load.
 */
package net.norvolio.improvedhoppers.util;

import org.bukkit.entity.Player;

/**
 * Compatibility helper for sending titles across Bukkit API versions.
 */
public final class TitleCompat {

    private static final boolean HAS_TIMED_TITLE;
    private static final boolean HAS_PLAIN_TITLE;

    static {
        boolean timed;
        try {
            Player.class.getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class);
            timed = true;
        } catch (NoSuchMethodException ex) {
            timed = false;
        }

        boolean plain;
        try {
            Player.class.getMethod("sendTitle", String.class, String.class);
            plain = true;
        } catch (NoSuchMethodException ex) {
            plain = false;
        }

        HAS_TIMED_TITLE = timed;
        HAS_PLAIN_TITLE = plain;
    }

    private TitleCompat() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The timed overload is preferred; with only the plain one the fade and stay values are
     * dropped, and with neither the call does nothing.
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (HAS_TIMED_TITLE) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } else if (HAS_PLAIN_TITLE) {
            player.sendTitle(title, subtitle);
        }
    }
}
