/*
 * Plays a button-click sound to a player, picking the first of several sound names the running
 * server recognises. Lookups call Sound.valueOf directly. When that fails with an
 * IncompatibleClassChangeError, they switch to a reflected valueOf method, cached for all later
 * lookups.
 */
package net.norvolio.improvedhoppers.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class SoundCompat {

    /**
     * Null when none of the three names resolves, in which case playUiClick does nothing.
     */
    private static final Sound UI_BUTTON_CLICK = findSound(
            "UI_BUTTON_CLICK",
            "CLICK",
            "WOOD_CLICK"
    );

    private static volatile Method runtimeValueOf;

    private SoundCompat() {
        throw new AssertionError("SoundCompat should not be instantiated");
    }

    /**
     * Returns the first name that resolves; only IllegalArgumentException moves on to the next
     * name, and other exceptions propagate.
     */
    private static Sound findSound(String... names) {
        for (String name : names) {
            try {
                return resolveSound(name);
            } catch (IllegalArgumentException ignored) {
                // Try the next available sound name.
            }
        }
        return null;
    }

    private static Sound resolveSound(String name) {
        Method resolved = runtimeValueOf;
        if (resolved == null) {
            try {
                return Sound.valueOf(name);
            } catch (IncompatibleClassChangeError ignored) {
                // Fall back to reflection when the enum was replaced with a class.
                resolved = resolveRuntimeValueOf();
                runtimeValueOf = resolved;
            }
        }

        try {
            Object value = resolved.invoke(null, name);
            return (Sound) value;
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Unable to access org.bukkit.Sound#valueOf", ex);
        } catch (InvocationTargetException ex) {
            // Unwrapping the cause keeps an unknown name reported as IllegalArgumentException, so
            // findSound can still try the next name on the reflective path.
            Throwable target = ex.getCause();
            if (target instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) target;
            }
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            throw new IllegalStateException("Unexpected exception from org.bukkit.Sound#valueOf", target);
        }
    }

    private static Method resolveRuntimeValueOf() {
        try {
            Class<?> soundClass = Class.forName("org.bukkit.Sound");
            return soundClass.getMethod("valueOf", String.class);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            throw new IllegalStateException("Unable to resolve org.bukkit.Sound#valueOf", ex);
        }
    }

    public static void playUiClick(Player player, float volume, float pitch) {
        if (player == null || UI_BUTTON_CLICK == null) {
            return;
        }
        // Plays at the player's own location with the caller's volume and pitch.
        player.playSound(player.getLocation(), UI_BUTTON_CLICK, volume, pitch);
    }
}
