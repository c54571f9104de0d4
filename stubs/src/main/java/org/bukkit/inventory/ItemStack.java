// Stand-in for Bukkit's org.bukkit.inventory.ItemStack (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A type, an amount and the item's meta. Two stacks are similar when type, damage and meta match;
 * equal when the amount matches too. Meta goes in and out as copies; clone copies it deeply.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    /** Null until a meta with data is set. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Damage value (legacy data value before 1.13). */
    public void setDurability(short durability) {
        // Kept apart from the meta here; current Bukkit stores it in the meta as Damageable
        // damage.
        this.durability = durability;
    }

    /** A fresh meta for the type (null for air) when none is set, else a copy of it. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return emptyMeta(type);
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** Keeps a copy; null, or a meta holding nothing, clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null || itemMeta.equals(emptyMeta(type))) {
            meta = null;
        } else {
            meta = itemMeta.clone();
        }
        // Always true here; Bukkit answers false when the meta does not suit the type.
        return true;
    }

    private static ItemMeta emptyMeta(Material type) {
        if (type.isAir()) {
            return null;
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && durability == other.durability && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && amount == ((ItemStack) o).amount && isSimilar((ItemStack) o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
    }
}
