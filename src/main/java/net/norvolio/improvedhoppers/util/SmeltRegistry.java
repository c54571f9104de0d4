/*
 * Holds one shared map from a recipe's input material to the material its furnace, blast furnace
 * or smoker recipe produces. reload rebuilds the map from the server's recipe iterator and
 * smeltResult reads it, so lookups return null until reload has run.
 */
package net.norvolio.improvedhoppers.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;

public class SmeltRegistry {

    private final static SmeltRegistry INSTANCE = new SmeltRegistry();

    public static SmeltRegistry get() {
        return INSTANCE;
    }

    private final Map<Material, Material> smelts = new HashMap<Material, Material>();

    public void reload() {
        smelts.clear();
        // Iteration order settles duplicates: when several recipes share an input material, the
        // last one seen sets the result.
        Iterator<Recipe> it = Bukkit.getServer().recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            // A recipe that throws while being read is skipped, and the scan moves on to the next.
            try {
                if (r instanceof FurnaceRecipe) {
                    FurnaceRecipe fr = (FurnaceRecipe) r;
                    Material in = materialFromChoice(fr.getInputChoice());
                    if (in != null) smelts.put(in, fr.getResult().getType());
                } else if (r instanceof BlastingRecipe) {
                    BlastingRecipe br = (BlastingRecipe) r;
                    Material in = materialFromChoice(br.getInputChoice());
                    if (in != null) smelts.put(in, br.getResult().getType());
                } else if (r instanceof SmokingRecipe) {
                    SmokingRecipe sr = (SmokingRecipe) r;
                    Material in = materialFromChoice(sr.getInputChoice());
                    if (in != null) smelts.put(in, sr.getResult().getType());
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Only the first option of a choice is used, so a choice listing A then B maps only A. Other
     * choice types, null, an empty list or a null first stack give null.
     */
    private Material materialFromChoice(RecipeChoice choice) {
        if (choice == null) return null;
        if (choice instanceof RecipeChoice.MaterialChoice) {
            List<Material> opts = ((RecipeChoice.MaterialChoice) choice).getChoices();
            return (opts == null || opts.isEmpty()) ? null : opts.get(0);
        }
        if (choice instanceof RecipeChoice.ExactChoice) {
            try {
                // Reads the exact-choice items reflectively, trying getChoices first and, if that
                // method does not exist, getItemStacks returning an array; any other failure gives
                // null.
                Method getChoices = choice.getClass().getMethod("getChoices");
                @SuppressWarnings("unchecked")
                List<ItemStack> stacks = (List<ItemStack>) getChoices.invoke(choice);
                return (stacks == null || stacks.isEmpty() || stacks.get(0) == null)
                        ? null
                        : stacks.get(0).getType();
            } catch (NoSuchMethodException ignored) {
                try {
                    Method getItemStacks = choice.getClass().getMethod("getItemStacks");
                    ItemStack[] arr = (ItemStack[]) getItemStacks.invoke(choice);
                    return (arr == null || arr.length <= 0 || arr[0] == null) ? null : arr[0].getType();
                } catch (Throwable ignored2) {
                }
            } catch (Throwable ignored) {
            }
            return null;
        }
        return null;
    }

    /**
     * Null for a material with no recorded recipe.
     */
    public Material smeltResult(Material in) {
        return smelts.get(in);
    }
}
