/*
 * Declares the version-specific operations the plugin needs: storing byte and string values on
 * item metadata under a plugin-scoped key, and creating, shaping, registering and removing shaped
 * recipes. Each implementation handles one server version, and describe returns a short label for
 * it.
 */
package net.norvolio.improvedhoppers.nms;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public interface NmsAdapter {
    String describe();

    /**
     * The returned key is the one passed to every other metadata and recipe method.
     */
    PluginKey createKey(Plugin plugin, String key);

    void setByte(ItemMeta meta, PluginKey key, byte value);

    boolean hasByte(ItemMeta meta, PluginKey key);

    void setString(ItemMeta meta, PluginKey key, String value);

    String getString(ItemMeta meta, PluginKey key);

    void remove(ItemMeta meta, PluginKey key);

    ShapedRecipe createShapedRecipe(Plugin plugin, PluginKey key, ItemStack result);

    void setShape(ShapedRecipe recipe, List<String> rows);

    void setIngredient(ShapedRecipe recipe, char key, Material material);

    void registerRecipe(ShapedRecipe recipe);

    void removeRecipe(PluginKey key);
}
