// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The data an item carries besides type and amount. A stack hands out copies of it
 * (ItemStack.getItemMeta) and keeps a copy of what it is given (ItemStack.setItemMeta), so a change
 * only sticks once the meta is set back, as on a server.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private String localizedName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer container = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** "" when there is no name. */
    public String getDisplayName() {
        return displayName != null ? displayName : "";
    }

    /** Null or "" removes the name. */
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    public String getLocalizedName() {
        return localizedName != null ? localizedName : "";
    }

    public void setLocalizedName(String name) {
        this.localizedName = name == null || name.isEmpty() ? null : name;
    }

    /** A copy of the lines, or null without lore. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null or an empty list removes the lore. */
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    /** The plug-in only adds a glow at level 1, ignoring the level restriction; answers whether the meta changed. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Every level is stored here whatever the flag says. Bukkit stores a level outside the
        // enchantment's range only when the flag is true.
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    /** Live: changes show in this meta (and on the item once the meta is set back). */
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.container = new PersistentDataContainer();
            container.copyTo(copy.container, true);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ItemMeta other = (ItemMeta) o;
        return Objects.equals(displayName, other.displayName)
                && Objects.equals(localizedName, other.localizedName)
                && Objects.equals(lore, other.lore)
                && enchants.equals(other.enchants)
                && flags.equals(other.flags)
                && container.equals(other.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, localizedName, lore, enchants, flags, container);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        if (displayName != null) sb.append("name=").append(displayName).append(", ");
        if (localizedName != null) sb.append("localized=").append(localizedName).append(", ");
        if (lore != null) sb.append("lore=").append(lore).append(", ");
        if (!enchants.isEmpty()) sb.append("enchants=").append(enchants).append(", ");
        if (!flags.isEmpty()) sb.append("flags=").append(flags).append(", ");
        if (!container.isEmpty()) sb.append("data=").append(container).append(", ");
        if (sb.length() > 1) sb.setLength(sb.length() - 2);
        return sb.append('}').toString();
    }
}
