/*
 * Reads a player's main-hand and off-hand items through PlayerInventory accessors looked up by
 * name once at class load, so the same calls work whether the server offers separate hands or a
 * single held item.
 */
package net.norvolio.improvedhoppers.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Compatibility helpers for player inventory interactions that differ across
 * Bukkit/Spigot versions. Accessors are resolved via reflection when available
 * at runtime.
 */
public final class PlayerCompat {

    private static final Method MAIN_HAND_ACCESSOR;
    private static final Method OFF_HAND_ACCESSOR;

    static {
        // A resolution failure here throws from the static initializer, so the class fails to
        // initialize and every later use of PlayerCompat errors.
        MAIN_HAND_ACCESSOR = resolveMainHandAccessor();
        OFF_HAND_ACCESSOR = findOffHandAccessor();
    }

    private PlayerCompat() {
        throw new AssertionError("PlayerCompat should not be instantiated");
    }

    /**
     * Prefers getItemInMainHand and falls back to getItemInHand; throws when neither exists.
     */
    private static Method resolveMainHandAccessor() {
        Method accessor = findAccessor("getItemInMainHand");
        if (accessor != null) {
            return accessor;
        }

        accessor = findAccessor("getItemInHand");
        if (accessor != null) {
            return accessor;
        }

        throw new IllegalStateException("No compatible main hand accessor found on PlayerInventory");
    }

    private static Method findAccessor(String methodName) {
        try {
            Method method = PlayerInventory.class.getMethod(methodName);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Method findOffHandAccessor() {
        try {
            Method method = PlayerInventory.class.getMethod("getItemInOffHand");
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Returns null for a null player or inventory or a non-ItemStack result; reflection failures
     * are rethrown as IllegalStateException.
     */
    public static ItemStack mainHandItem(Player player) {
        if (player == null) {
            return null;
        }

        PlayerInventory inventory = player.getInventory();
        if (inventory == null) {
            return null;
        }

        try {
            Object item = MAIN_HAND_ACCESSOR.invoke(inventory);
            return item instanceof ItemStack ? (ItemStack) item : null;
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalStateException("Failed to access player main hand item", ex);
        }
    }

    /**
     * Unlike mainHandItem, this returns null instead of throwing when the call fails, and also
     * when the server has no off-hand accessor.
     */
    public static ItemStack offHandItem(PlayerInventory inventory) {
        if (inventory == null || OFF_HAND_ACCESSOR == null) {
            return null;
        }

        try {
            Object item = OFF_HAND_ACCESSOR.invoke(inventory);
            return item instanceof ItemStack ? (ItemStack) item : null;
        } catch (IllegalAccessException | InvocationTargetException ex) {
            return null;
        }
    }

    /**
     * True only when getItemInOffHand was found at class load.
     */
    public static boolean hasOffHand() {
        return OFF_HAND_ACCESSOR != null;
    }
}
