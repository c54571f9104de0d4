// Stand-in for Bukkit's org.bukkit.entity.Item (not the real API): only what ImprovedHoppers calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An item stack lying in the world (from World.dropItem / dropItemNaturally). */
public class Item extends Entity {

    private volatile ItemStack itemStack;

    /** Made by World.dropItem, which also puts it in the world. */
    public Item(Location location, ItemStack itemStack) {
        super(location, UUID.randomUUID());
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack stack) {
        this.itemStack = stack;
    }
}
