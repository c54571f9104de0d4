/*
 * Implements the adapter over Bukkit's persistent data container and ShapedRecipe API, and
 * NmsAdapter_1_19 and NmsAdapter_1_18 extend it. The item-data methods need a PluginKey whose
 * handle is a NamespacedKey, normally attached by createKey, and treat anything else as a no-op or
 * an absent value. Recipe removal first tries Bukkit.removeRecipe(NamespacedKey), looked up once
 * by reflection when the class loads. It walks the recipe iterator only when that method is
 * missing, throws a reflective exception, or returns false.
 */
package net.norvolio.improvedhoppers.nms;

import java.lang.reflect.Method;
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
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * NmsAdapter for versions 1.20 and 1.21.
 * Uses Bukkit.removeRecipe through reflection when available.
 */
public class NmsAdapter_1_21 implements NmsAdapter {

    /**
     * Null when the running Bukkit API has no removeRecipe(NamespacedKey). It is resolved during
     * static initialization, so the lookup happens once per class load.
     */
    private static final Method REMOVE_RECIPE_METHOD = resolveRemoveRecipeMethod();

    /**
     * getMethod finds public methods only; the target is static on Bukkit, which is why the
     * invocation later passes null as the receiver.
     */
    private static Method resolveRemoveRecipeMethod() {
        try {
            return Bukkit.class.getMethod("removeRecipe", NamespacedKey.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    @Override
    public String describe() {
        return "1.20/1.21";
    }

    /**
     * Same construction as the 1.17 adapter: normalize first, then attach a plugin-derived
     * NamespacedKey unless the plugin is null.
     */
    @Override
    public PluginKey createKey(Plugin plugin, String key) {
        PluginKey pluginKey = PluginKey.of(plugin, key);
        if (plugin == null) {
            return pluginKey;
        }
        NamespacedKey namespacedKey = new NamespacedKey(plugin, pluginKey.getKey());
        return pluginKey.withHandle(namespacedKey);
    }

    @Override
    public void setByte(ItemMeta meta, PluginKey key, byte value) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return;
        }
        meta.getPersistentDataContainer().set(namespacedKey, PersistentDataType.BYTE, value);
    }

    /**
     * The && chain stops before touching the container when meta or the handle is missing,
     * yielding false.
     */
    @Override
    public boolean hasByte(ItemMeta meta, PluginKey key) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        return meta != null && namespacedKey != null
                && meta.getPersistentDataContainer().has(namespacedKey, PersistentDataType.BYTE);
    }

    /**
     * A null value is handed to remove, which repeats the same guards, so a subclass overriding
     * remove also changes what setString(meta, key, null) does.
     */
    @Override
    public void setString(ItemMeta meta, PluginKey key, String value) {
        NamespacedKey namespacedKey = key != null ? key.handle(NamespacedKey.class) : null;
        if (meta == null || namespacedKey == null) {
            return;
        }

        if (value == null) {
            remove(meta, key);
        } else {
            meta.getPersistentDataContainer().set(namespacedKey, PersistentDataType.STRING, value);
        }
    }

    /**
     * Null means absent, or missing meta or handle; the two cases are not distinguished.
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
     * Falls back to building a NamespacedKey from plugin and key string when the PluginKey has no
     * NamespacedKey handle.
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

    @Override
    public void setShape(ShapedRecipe recipe, List<String> shape) {
        if (recipe == null || shape == null || shape.isEmpty()) {
            return;
        }

        recipe.shape(shape.toArray(new String[0]));
    }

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

        Bukkit.addRecipe(recipe);
    }

    /**
     * Does nothing for a null key; otherwise tries the API call before any iteration.
     */
    @Override
    public void removeRecipe(PluginKey key) {
        if (key == null) {
            return;
        }

        NamespacedKey namespacedKey = key.handle(NamespacedKey.class);
        // The reflective path needs both a handle and a resolved method, so a handle-less key goes
        // straight to the string-matching loop.
        if (namespacedKey != null && REMOVE_RECIPE_METHOD != null) {
            try {
                // The call is static, so the receiver argument is null.
                Object result = REMOVE_RECIPE_METHOD.invoke(null, namespacedKey);
                // Falls back to manual iteration only when the API reports nothing was removed
                if (!(result instanceof Boolean) || Boolean.TRUE.equals(result)) {
                    // A non-Boolean result, including null, is also treated as success, so only an
                    // explicit false continues.
                    return;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Reached when the method is missing, the call threw a reflective exception (including one
        // wrapping an error from removeRecipe itself), or it returned false. The loop then removes
        // each keyed recipe with a matching key.
        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            if (!(recipe instanceof Keyed)) {
                continue;
            }

            NamespacedKey existing = ((Keyed) recipe).getKey();
            if (existing == null) {
                continue;
            }

            // With a handle only exact equality is tested; the namespace/key string comparison
            // applies to keys without one.
            if (namespacedKey != null) {
                if (namespacedKey.equals(existing)) {
                    iterator.remove();
                }
                continue;
            }

            if (key.getNamespace().equals(existing.getNamespace())
                    && key.getKey().equals(existing.getKey())) {
                iterator.remove();
            }
        }
    }
}
