/*
 * Maps plugin-scoped keys onto Bukkit NamespacedKey objects so items can carry byte and string
 * flags in their persistent data container, and so shaped recipes can be built, registered and
 * removed. createKey has to run first for the item-data methods to do anything. They read the
 * NamespacedKey stored as the PluginKey's handle, and without one they silently do nothing or
 * return false/null. Recipe removal walks the server's recipe iterator and removes each keyed
 * recipe whose key matches.
 */
package net.norvolio.improvedhoppers.nms;

import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * NmsAdapter for the 1.17.x line.
 * Uses NamespacedKey for persistent data and recipes.
 */
public class NmsAdapter_1_17 implements NmsAdapter {

    /**
     * Version label for this adapter; each subclass in the hierarchy returns its own string.
     */
    @Override
    public String describe() {
        return "1.17";
    }

    /**
     * Builds the normalized PluginKey first, then attaches a NamespacedKey made from the plugin
     * and the already lowercased key. With a null plugin the key keeps no handle, so the
     * persistent-data methods below will ignore it.
     */
    @Override
    public PluginKey createKey(Plugin plugin, String key) {
        PluginKey pluginKey = PluginKey.of(plugin, key);
        if (plugin == null) {
            return pluginKey;
        }
        // The NamespacedKey's namespace comes from the plugin passed in, not from the namespace
        // string held in pluginKey.
        NamespacedKey namespacedKey = new NamespacedKey(plugin, pluginKey.getKey());
        return pluginKey.withHandle(namespacedKey);
    }

    /**
     * Writes a one-byte flag onto the given meta object. A null meta, a null key, or a key whose
     * handle is not a NamespacedKey makes this a no-op.
     */
    @Override
    public void setByte(ItemMeta meta, PluginKey key, byte value) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return;
        }
        meta.getPersistentDataContainer().set(namespacedKey, PersistentDataType.BYTE, value);
    }

    /**
     * Returns false for the same inputs that make setByte a no-op, so an unhandled key reads as an
     * absent flag rather than an error.
     */
    @Override
    public boolean hasByte(ItemMeta meta, PluginKey key) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return false;
        }
        PersistentDataContainer container = meta.getPersistentDataContainer();
        return container.has(namespacedKey, PersistentDataType.BYTE);
    }

    /**
     * A null value deletes the entry rather than storing anything, so a later getString returns
     * null either way.
     */
    @Override
    public void setString(ItemMeta meta, PluginKey key, String value) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return;
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        if (value == null) {
            container.remove(namespacedKey);
        } else {
            container.set(namespacedKey, PersistentDataType.STRING, value);
        }
    }

    /**
     * Returns null both when the entry is absent and when meta or the handle is missing; callers
     * cannot tell these cases apart.
     */
    @Override
    public String getString(ItemMeta meta, PluginKey key) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(namespacedKey, PersistentDataType.STRING);
    }

    @Override
    public void remove(ItemMeta meta, PluginKey key) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return;
        }

        meta.getPersistentDataContainer().remove(namespacedKey);
    }

    /**
     * Unlike the item-data methods, this accepts a key without a handle by building a
     * NamespacedKey from the plugin and the key string. It returns null only when plugin or key is
     * null.
     */
    @Override
    public ShapedRecipe createShapedRecipe(Plugin plugin, PluginKey key, ItemStack result) {
        if (plugin == null || key == null) {
            return null;
        }

        NamespacedKey namespacedKey = key.handle(NamespacedKey.class);
        if (namespacedKey == null) {
            namespacedKey = new NamespacedKey(plugin, key.getKey());
        }

        return new ShapedRecipe(namespacedKey, result);
    }

    /**
     * Each list entry becomes one row of the grid, e.g. ["III", "ICI", "III"] gives three rows; a
     * null or empty list leaves the recipe untouched.
     */
    @Override
    public void setShape(ShapedRecipe recipe, List<String> shape) {
        if (recipe == null || shape == null || shape.isEmpty()) {
            return;
        }

        recipe.shape(shape.toArray(new String[0]));
    }

    /**
     * The char refers to a symbol used in the rows passed to setShape; a null material is skipped.
     */
    @Override
    public void setIngredient(ShapedRecipe recipe, char key, Material material) {
        if (recipe == null || material == null) {
            return;
        }

        recipe.setIngredient(key, material);
    }

    @Override
    public void registerRecipe(ShapedRecipe recipe) {
        if (recipe == null) {
            return;
        }

        Bukkit.getServer().addRecipe(recipe);
    }

    /**
     * Keeps scanning after a hit, so every recipe registered under a matching key is removed, not
     * just the first one.
     */
    @Override
    public void removeRecipe(PluginKey key) {
        if (key == null) {
            return;
        }

        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        // Resolved once before the loop. It is null when the key carries no NamespacedKey handle,
        // and matching then drops to the namespace/key string comparison.
        NamespacedKey target = key.handle(NamespacedKey.class);
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            // Only Keyed recipes expose a key, so any other recipe cannot match and is skipped.
            if (!(recipe instanceof Keyed)) {
                continue;
            }

            NamespacedKey existing = ((Keyed) recipe).getKey();
            if (existing == null) {
                continue;
            }

            // With a handle, only exact NamespacedKey equality counts, and the string comparison
            // is never tried for that recipe.
            if (target != null) {
                if (target.equals(existing)) {
                    iterator.remove();
                }
                continue;
            }

            // Without a handle, falls back to comparing namespace and key strings, e.g.
            // "improvedhoppers" and "fuelchest" against the server key's parts.
            if (key.getNamespace().equals(existing.getNamespace())
                    && key.getKey().equals(existing.getKey())) {
                iterator.remove();
            }
        }
    }
}
