/*
 * Reads a block's custom container name across API versions by looking up methods reflectively,
 * once at class load. getCustomName tries Container.getCustomName, then Nameable.getCustomName,
 * then the inventory's getTitle and getName, and returns the first String result or null. Any
 * class or method that is absent resolves to null, and its step is skipped.
 */
package net.norvolio.improvedhoppers.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.block.BlockState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ContainerNameCompat {

    /**
     * Static fields initialise in textual order, so each class field must stay above the method
     * field resolved from it, or that resolver would see null.
     */
    private static final Class<?> CONTAINER_CLASS = resolveClass("org.bukkit.block.Container");
    private static final Method CONTAINER_GET_CUSTOM_NAME = resolveContainerGetCustomName();

    private static final Class<?> NAMEABLE_CLASS = resolveNameableClass();
    private static final Method NAMEABLE_GET_CUSTOM_NAME = resolveNameableGetCustomName();

    private static final Method INVENTORY_GET_TITLE = resolveInventoryMethod("getTitle");
    private static final Method INVENTORY_GET_NAME = resolveInventoryMethod("getName");

    private ContainerNameCompat() {
    }

    public static String getCustomName(BlockState state) {
        if (state == null) {
            return null;
        }

        // No isInstance check is needed here: invoking on a state that is not a Container throws
        // IllegalArgumentException, which invokeMethod turns into null.
        String name = invokeMethod(CONTAINER_GET_CUSTOM_NAME, state);
        if (name != null) {
            return name;
        }

        if (NAMEABLE_CLASS != null && NAMEABLE_CLASS.isInstance(state)) {
            name = invokeMethod(NAMEABLE_GET_CUSTOM_NAME, state);
            if (name != null) {
                return name;
            }
        }

        Inventory inventory = null;
        if (state instanceof InventoryHolder) {
            inventory = ((InventoryHolder) state).getInventory();
        }

        if (inventory != null) {
            name = invokeMethod(INVENTORY_GET_TITLE, inventory);
            if (name != null) {
                return name;
            }

            name = invokeMethod(INVENTORY_GET_NAME, inventory);
            if (name != null) {
                return name;
            }
        }

        return null;
    }

    private static Class<?> resolveClass(String type) {
        try {
            return Class.forName(type);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    private static Method resolveContainerGetCustomName() {
        return resolveMethod(CONTAINER_CLASS, "getCustomName");
    }

    private static Class<?> resolveNameableClass() {
        try {
            return Class.forName("org.bukkit.Nameable");
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    private static Method resolveNameableGetCustomName() {
        if (NAMEABLE_CLASS == null) {
            return null;
        }
        return resolveMethod(NAMEABLE_CLASS, "getCustomName");
    }

    private static Method resolveInventoryMethod(String method) {
        return resolveMethod(Inventory.class, method);
    }

    private static Method resolveMethod(Class<?> type, String name) {
        if (type == null) {
            return null;
        }
        try {
            // getMethod finds only public methods; a missing one yields null rather than an
            // exception.
            Method m = type.getMethod(name);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static String invokeMethod(Method method, Object target) {
        if (method == null || target == null) {
            return null;
        }
        try {
            Object value = method.invoke(target);
            // A non-String result, including null, counts as no name, so the caller moves on to
            // the next source.
            return value instanceof String ? (String) value : null;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) {
            return null;
        }
    }
}
