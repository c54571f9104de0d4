// Stand-in for Bukkit's org.bukkit.inventory.RecipeChoice (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

/** What a recipe slot accepts: any of some materials, or stacks similar to given ones. */
public interface RecipeChoice extends Predicate<ItemStack> {

    /** A representative stack of the choice. */
    ItemStack getItemStack();

    /** Accepts any stack of one of the materials. */
    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices == null || choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = new ArrayList<>(choices);
        }

        public List<Material> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        @Override
        public ItemStack getItemStack() {
            // Bukkit's MaterialChoice marks the stack with durability Short.MAX_VALUE when there
            // is more than one choice; this stub always gives a plain stack of the first material.
            return new ItemStack(choices.get(0));
        }

        @Override
        public boolean test(ItemStack stack) {
            return stack != null && choices.contains(stack.getType());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MaterialChoice && choices.equals(((MaterialChoice) o).choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "MaterialChoice" + choices;
        }
    }

    /** Accepts stacks similar (type and meta) to one of the given stacks. */
    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(stacks));
        }

        public ExactChoice(List<ItemStack> stacks) {
            if (stacks == null || stacks.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = new ArrayList<>();
            for (ItemStack stack : stacks) {
                choices.add(stack.clone());
            }
        }

        public List<ItemStack> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        @Override
        public ItemStack getItemStack() {
            return choices.get(0).clone();
        }

        @Override
        public boolean test(ItemStack stack) {
            for (ItemStack choice : choices) {
                if (choice.isSimilar(stack)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExactChoice && choices.equals(((ExactChoice) o).choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "ExactChoice" + choices;
        }
    }
}
