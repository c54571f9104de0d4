/*
 * Keeps all behaviour inherited through NmsAdapter_1_19 from NmsAdapter_1_21, except for the
 * version label and recipe removal. removeRecipe here never attempts the reflective
 * Bukkit.removeRecipe call and always walks the recipe iterator. It matches by NamespacedKey
 * handle when one is present and by namespace and key strings otherwise.
 */
package net.norvolio.improvedhoppers.nms;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Recipe;

/**
 * NmsAdapter for the 1.18.x line. Inherits the 1.19 behaviour,
 * but removes recipes by iterating by hand instead of using removeRecipe.
 */
public class NmsAdapter_1_18 extends NmsAdapter_1_19 {

    @Override
    public String describe() {
        return "1.18";
    }

    /**
     * Same matching as the fallback loop in NmsAdapter_1_21, minus the reflective attempt. A
     * handle-less key "improvedhoppers":"fuelchest" removes each keyed recipe whose namespace and
     * key equal those two strings.
     */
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

            // A handle restricts matching to exact equality; the string comparison below runs only
            // for keys without one.
            if (target != null) {
                if (target.equals(existing)) {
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
