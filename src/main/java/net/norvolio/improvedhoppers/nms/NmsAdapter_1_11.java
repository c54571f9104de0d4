/*
 * Builds and removes shaped recipes for servers where a ShapedRecipe can be made from its result
 * alone, and inherits the localized-name item storage through NmsAdapter_1_12. Its keys carry no
 * NamespacedKey handle, and that storage does not need one. createShapedRecipe saves a copy of
 * each result under the key's string form, and removeRecipe matches recipes against that copy.
 * Exact removal therefore needs createShapedRecipe to have run earlier on the same instance.
 */
package net.norvolio.improvedhoppers.nms;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;

public class NmsAdapter_1_11 extends NmsAdapter_1_12 {
    /**
     * One result copy per key string; creating a recipe again under the same key replaces the
     * earlier copy.
     */
    private final Map<String, ItemStack> recipePrototypes = new HashMap<>();

    @Override
    public String describe() {
        return "1.11";
    }

    @Override
    public PluginKey createKey(Plugin plugin, String key) {
        return PluginKey.of(plugin, key);
    }

    @Override
    public ShapedRecipe createShapedRecipe(Plugin plugin, PluginKey key, ItemStack result) {
        if (result == null) {
            return null;
        }

        // The copy is stored before construction, so it exists even when the fallback path below
        // is taken.
        storePrototype(key, result);

        try {
            Constructor<ShapedRecipe> legacy = ShapedRecipe.class.getConstructor(ItemStack.class);
            return legacy.newInstance(result);
        } catch (ReflectiveOperationException ex) {
            return super.createShapedRecipe(plugin, key, result);
        }
    }

    @Override
    public void removeRecipe(PluginKey key) {
        if (key == null) {
            return;
        }

        ItemStack prototype = recipePrototypes.get(key.asString());
        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            if (!(recipe instanceof ShapedRecipe)) {
                continue;
            }

            ItemStack recipeResult = recipe.getResult();
            if (recipeResult == null) {
                continue;
            }

            // A stored copy matches by isSimilar, so the stack amount is ignored when comparing
            // results.
            if (prototype != null) {
                if (prototype.isSimilar(recipeResult)) {
                    iterator.remove();
                }
                continue;
            }

            // With no stored copy, every shaped recipe whose result has the type mapped from the
            // key id is removed; unknown ids map to AIR.
            if (recipeResult.getType() == resultTypeForKey(key)) {
                iterator.remove();
            }
        }
    }

    private void storePrototype(PluginKey key, ItemStack result) {
        if (key == null || result == null) {
            return;
        }
        recipePrototypes.put(key.asString(), result.clone());
    }

    private Material resultTypeForKey(PluginKey key) {
        String id = key != null ? key.getKey() : "";
        if ("improvedhopper".equals(id) || "improved_hopper".equals(id)) {
            return Material.HOPPER;
        }
        if ("fuelchest".equals(id) || "fuel_chest".equals(id)) {
            return Material.CHEST;
        }
        return Material.AIR;
    }
}
