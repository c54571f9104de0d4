// Stand-in for Bukkit's org.bukkit.inventory.CookingRecipe (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A furnace-like recipe: one input, a result, experience and cooking time in ticks. */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        this(key, result, new RecipeChoice.MaterialChoice(source), experience, cookingTime);
    }

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        if (key == null || result == null || input == null) {
            throw new IllegalArgumentException("key, result and input must not be null");
        }
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public ItemStack getInput() {
        return input.getItemStack();
    }

    /**
     * Returns the stored choice itself, so changes to it reach the recipe; Bukkit returns a clone.
     */
    public RecipeChoice getInputChoice() {
        return input;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public float getExperience() {
        return experience;
    }

    public int getCookingTime() {
        return cookingTime;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + key + " " + input + " -> " + result + ", " + cookingTime
                + " ticks, " + experience + " xp}";
    }
}
