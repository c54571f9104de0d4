/*
 * Reads and writes plugin item data through each item's PersistentDataContainer and manages shaped
 * recipes keyed by NamespacedKey. Storage calls depend on the NamespacedKey handle that createKey
 * attaches when a plugin is given; a key without it turns every storage call into a no-op, false
 * or null. Bytes and strings are separate typed entries under one key, so hasByte only sees values
 * written by setByte. Recipes are built with the key's handle or with a key made from the plugin,
 * and they are removed by scanning the server recipe iterator.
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
 * NMS adapter for Minecraft 1.14.x. Persistent data containers are
 * available, so storage operations delegate directly to the container
 * API.
 */
public class NmsAdapter_1_14 implements NmsAdapter {
    @Override
    public String describe() {
        return "1.14";
    }

    @Override
    public PluginKey createKey(Plugin plugin, String key) {
        PluginKey pluginKey = PluginKey.of(plugin, key);
        // A null plugin yields a key with no handle, which the storage methods below treat as
        // absent.
        if (plugin == null) {
            return pluginKey;
        }
        NamespacedKey namespacedKey = new NamespacedKey(plugin, pluginKey.getKey());
        return pluginKey.withHandle(namespacedKey);
    }

    @Override
    public void setByte(ItemMeta meta, PluginKey key, byte value) {
        // The handle is needed because the container is indexed by NamespacedKey, not by the
        // plugin key itself.
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return;
        }
        meta.getPersistentDataContainer().set(namespacedKey, PersistentDataType.BYTE, value);
    }

    @Override
    public boolean hasByte(ItemMeta meta, PluginKey key) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return false;
        }
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // Checks for a BYTE entry specifically; a STRING under the same key gives false.
        return container.has(namespacedKey, PersistentDataType.BYTE);
    }

    @Override
    public void setString(ItemMeta meta, PluginKey key, String value) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return;
        }
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // Null clears the entry, the same as remove, so getString returns null afterward.
        if (value == null) {
            container.remove(namespacedKey);
        } else {
            container.set(namespacedKey, PersistentDataType.STRING, value);
        }
    }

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
        // Removes whatever type is stored under the key.
        meta.getPersistentDataContainer().remove(namespacedKey);
    }

    @Override
    public ShapedRecipe createShapedRecipe(Plugin plugin, PluginKey key, ItemStack result) {
        if (plugin == null || key == null) {
            return null;
        }
        NamespacedKey namespacedKey = key.handle(NamespacedKey.class);
        // Keys created without a handle still get a recipe key, rebuilt from this plugin and the
        // key text.
        if (namespacedKey == null) {
            namespacedKey = new NamespacedKey(plugin, key.getKey());
        }
        return new ShapedRecipe(namespacedKey, result);
    }

    @Override
    public void setShape(ShapedRecipe recipe, List<String> shape) {
        if (recipe == null || shape == null || shape.isEmpty()) {
            return;
        }
        // Each list entry becomes one grid row; a null or empty list is ignored rather than passed
        // to shape.
        recipe.shape(shape.toArray(new String[0]));
    }

    @Override
    public void setIngredient(ShapedRecipe recipe, char keyChar, Material material) {
        if (recipe == null || material == null) {
            return;
        }
        recipe.setIngredient(keyChar, material);
    }

    @Override
    public void registerRecipe(ShapedRecipe recipe) {
        if (recipe == null) {
            return;
        }
        Bukkit.getServer().addRecipe(recipe);
    }

    @Override
    public void removeRecipe(PluginKey key) {
        if (key == null) {
            return;
        }
        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        // A null handle means matching falls back to comparing the namespace and key strings of
        // each Keyed recipe.
        NamespacedKey target = key.handle(NamespacedKey.class);
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            if (!(recipe instanceof Keyed)) {
                continue;
            }
            NamespacedKey existing = ((Keyed) recipe).getKey();
            // Recipes that are not Keyed, or that have no key, are never removed.
            if (existing == null) {
                continue;
            }
            if (target != null) {
                // Removal goes through the iterator, so the server's recipe list changes during
                // the scan without a separate pass.
                if (target.equals(existing)) {
                    iterator.remove();
                }
            } else if (key.getNamespace().equals(existing.getNamespace()) && key.getKey().equals(existing.getKey())) {
                iterator.remove();
            }
        }
    }
}
