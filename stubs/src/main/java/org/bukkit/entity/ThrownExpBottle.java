// Stand-in for Bukkit's org.bukkit.entity.ThrownExpBottle (not the real API): only what ImprovedHoppers calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A thrown bottle o' enchanting in flight (World.spawn(location, ThrownExpBottle.class)). */
public class ThrownExpBottle extends Entity {

    private volatile ItemStack item = new ItemStack(Material.EXPERIENCE_BOTTLE);

    /** Made by World.spawn, which also puts it in the world. */
    public ThrownExpBottle(Location location) {
        super(location, UUID.randomUUID());
    }

    /** The bottle item that was thrown, with its meta (ExperienceBottleListener reads it). */
    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }
}
