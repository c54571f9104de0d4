/*
 * Stores plugin item data inside an item's localized name and manages shaped recipes through
 * NamespacedKey-based Bukkit calls. Every storage call reads the whole localized name into a map,
 * changes one entry and writes the whole map back, so each set or remove rewrites all entries.
 * Keys from createKey carry a NamespacedKey handle when a plugin is given; recipe creation and
 * removal use that handle and otherwise fall back to the key's namespace and key text. Byte values
 * are kept as their decimal text, so setByte and setString share one string store.
 */
package net.norvolio.improvedhoppers.nms;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * NMS adapter for Minecraft 1.13.x.
 *
 * Item data is stored in {@link ItemMeta#setLocalizedName(String)} as
 * {@link #PREFIX} followed by ';'-separated key=value pairs, where each
 * value is Base64 encoded.
 */
public class NmsAdapter_1_13 implements NmsAdapter {
    private static final String PREFIX = "improvedhoppers:";

    @Override
    public String describe() {
        return "1.13";
    }

    @Override
    public PluginKey createKey(Plugin plugin, String key) {
        PluginKey pluginKey = PluginKey.of(plugin, key);
        // Without a plugin no NamespacedKey can be built, so the key has no handle and
        // removeRecipe falls back to comparing strings.
        if (plugin == null) {
            return pluginKey;
        }
        NamespacedKey namespacedKey = new NamespacedKey(plugin, pluginKey.getKey());
        return pluginKey.withHandle(namespacedKey);
    }

    @Override
    public void setByte(ItemMeta meta, PluginKey key, byte value) {
        if (meta == null || key == null) {
            return;
        }
        set(meta, key, Byte.toString(value));
    }

    @Override
    public boolean hasByte(ItemMeta meta, PluginKey key) {
        if (meta == null || key == null) {
            return false;
        }
        // This checks presence only: any value under the key, including one written by setString,
        // makes it true.
        return read(meta).containsKey(encodeKey(key));
    }

    @Override
    public void setString(ItemMeta meta, PluginKey key, String value) {
        if (meta == null || key == null) {
            return;
        }
        // A null value deletes the entry instead of storing it, so a later getString returns null.
        if (value == null) {
            remove(meta, key);
            return;
        }
        set(meta, key, value);
    }

    @Override
    public String getString(ItemMeta meta, PluginKey key) {
        if (meta == null || key == null) {
            return null;
        }
        return read(meta).get(encodeKey(key));
    }

    @Override
    public void remove(ItemMeta meta, PluginKey key) {
        if (meta == null || key == null) {
            return;
        }
        Map<String, String> data = read(meta);
        // Writes back only when an entry was actually removed, leaving an untouched localized name
        // as it was.
        if (data.remove(encodeKey(key)) != null) {
            write(meta, data);
        }
    }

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
        // Each string becomes one row of the recipe grid; a null or empty list leaves the recipe
        // unchanged.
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
        NamespacedKey target = key.handle(NamespacedKey.class);
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            if (!(recipe instanceof Keyed)) {
                continue;
            }
            NamespacedKey existing = ((Keyed) recipe).getKey();
            if (existing == null) {
                continue;
            }
            // With a handle, matching is by NamespacedKey equality; otherwise the namespace and
            // key text are compared separately.
            if (target != null) {
                if (target.equals(existing)) {
                    iterator.remove();
                }
            } else if (key.getNamespace().equals(existing.getNamespace()) && key.getKey().equals(existing.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Read-modify-write of the whole map; an existing localized name without the prefix reads as
     * empty and is replaced.
     */
    private void set(ItemMeta meta, PluginKey key, String value) {
        Map<String, String> data = read(meta);
        data.put(encodeKey(key), value);
        write(meta, data);
    }

    private Map<String, String> read(ItemMeta meta) {
        Map<String, String> data = new HashMap<>();
        String localizedName = meta.getLocalizedName();
        if (localizedName == null || !localizedName.startsWith(PREFIX)) {
            return data;
        }
        String payload = localizedName.substring(PREFIX.length());
        if (payload.isEmpty()) {
            return data;
        }
        // Keys are written unencoded, so this split and the first-'=' split below rely on keys
        // containing no ';' or '='.
        String[] entries = payload.split(";");
        for (String entry : entries) {
            if (entry.isEmpty()) {
                continue;
            }
            // The first '=' ends the key, so Base64 padding such as the '==' in "MQ==" stays with
            // the value.
            int idx = entry.indexOf('=');
            // Skips entries with an empty key, e.g. "=abc"; "k=" is an empty value, as set()
            // writes it.
            if (idx <= 0) {
                continue;
            }
            String k = entry.substring(0, idx);
            String encodedValue = entry.substring(idx + 1);
            try {
                // Undecodable values are dropped here and, since write rebuilds from this map,
                // they vanish at the next set or remove.
                byte[] decoded = Base64.getDecoder().decode(encodedValue);
                data.put(k, new String(decoded, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    private void write(ItemMeta meta, Map<String, String> data) {
        // The name is cleared only when it carries the prefix, so an empty map never erases a name
        // set by other code.
        if (data == null || data.isEmpty()) {
            String localizedName = meta.getLocalizedName();
            if (localizedName != null && localizedName.startsWith(PREFIX)) {
                meta.setLocalizedName(null);
            }
            return;
        }
        // Example: a key K holding byte 1 becomes "improvedhoppers:K=MQ=="; entry order follows
        // HashMap iteration and is not fixed.
        StringBuilder builder = new StringBuilder(PREFIX);
        boolean first = true;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!first) {
                builder.append(';');
            }
            first = false;
            builder.append(entry.getKey()).append('=');
            String encoded = Base64.getEncoder().encodeToString(entry.getValue().getBytes(StandardCharsets.UTF_8));
            builder.append(encoded);
        }
        meta.setLocalizedName(builder.toString());
    }

    private String encodeKey(PluginKey key) {
        return key.asString();
    }
}
