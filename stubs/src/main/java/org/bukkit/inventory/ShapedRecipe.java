// Stand-in for Bukkit's org.bukkit.inventory.ShapedRecipe (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * A crafting recipe laid out as 1-3 rows of 1-3 characters; each character other than space
 * stands for an ingredient set with setIngredient, and a space for an empty cell.
 */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows;
    private Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        if (result == null || result.getType().isAir()) {
            throw new IllegalArgumentException("Recipe must have a non-AIR result.");
        }
        this.key = key;
        this.result = result.clone();
    }

    /**
     * Sets the rows (1-3 of equal length, 1-3 characters each); ingredients are forgotten except
     * for characters still in the shape.
     */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not "
                    + (shape == null ? 0 : shape.length));
        }
        int width = -1;
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + row);
            }
            if (width != -1 && row.length() != width) {
                throw new IllegalArgumentException("Crafting recipes must be rectangular");
            }
            width = row.length();
        }
        Map<Character, RecipeChoice> kept = new LinkedHashMap<>();
        for (String row : shape) {
            for (char c : row.toCharArray()) {
                if (c != ' ') {
                    kept.put(c, ingredients.get(c));
                }
            }
        }
        rows = shape.clone();
        ingredients = kept;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        // Before shape is called, this gives an empty array. Bukkit's version clones the unset
        // rows and throws.
        return rows == null ? new String[0] : rows.clone();
    }

    /** Each shape character with a stack of its ingredient (null where none is set). */
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> map = new HashMap<>();
        for (Map.Entry<Character, RecipeChoice> entry : ingredients.entrySet()) {
            map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getItemStack());
        }
        return map;
    }

    /** Each shape character with its choice (null where none is set). */
    public Map<Character, RecipeChoice> getChoiceMap() {
        return new HashMap<>(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "ShapedRecipe{" + key + " " + Arrays.toString(rows) + " " + ingredients + " -> " + result + "}";
    }
}
