// Stand-in for Bukkit's org.bukkit.inventory.FurnaceRecipe (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A furnace recipe. */
public class FurnaceRecipe extends CookingRecipe<FurnaceRecipe> {
    public FurnaceRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        super(key, result, source, experience, cookingTime);
    }

    public FurnaceRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        super(key, result, input, experience, cookingTime);
    }
}
