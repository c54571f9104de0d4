// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment (not the real API): only what ImprovedHoppers calls.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * The one enchantment the plug-in looks up, by key or by constant name, to make an icon glow.
 */
public final class Enchantment {
    private static final Enchantment UNBREAKING = new Enchantment(NamespacedKey.minecraft("unbreaking"));

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        // Only unbreaking is known here, unlike Bukkit's full registry.
        return UNBREAKING.key.equals(key) ? UNBREAKING : null;
    }

    /** By the constant name, e.g. "UNBREAKING"; unknown names answer null. */
    public static Enchantment getByName(String name) {
        return UNBREAKING.key.getKey().toUpperCase(Locale.ROOT).equals(name) ? UNBREAKING : null;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
