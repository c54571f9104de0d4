// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment (not the real API): only what ImprovedHoppers calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * A few vanilla enchantments, looked up by key or by constant name (the plug-in only needs one to
 * make an icon glow).
 */
public final class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment FORTUNE = register("fortune", 3);
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment MENDING = register("mending", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(name), maxLevel);
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** By the constant name, e.g. "UNBREAKING"; unknown names answer null. */
    public static Enchantment getByName(String name) {
        for (Enchantment enchantment : BY_KEY.values()) {
            if (enchantment.key.getKey().toUpperCase(Locale.ROOT).equals(name)) {
                return enchantment;
            }
        }
        return null;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
