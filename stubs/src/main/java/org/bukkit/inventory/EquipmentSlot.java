// Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlot (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

/** The hand (or armour slot) an action used. */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
