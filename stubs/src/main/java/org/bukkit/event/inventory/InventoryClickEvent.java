// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent (not the real API): only what ImprovedHoppers calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open inventory view at a raw slot (negative: outside the view). */
public class InventoryClickEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarKey;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        // The slot type and action are dropped here; Bukkit keeps them for getSlotType and
        // getAction.
        this.view = view;
        this.rawSlot = slot;
        this.click = click;
        this.hotbarKey = key;
    }

    /** The hotbar slot (0-8) of a NUMBER_KEY click, else -1. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    public InventoryView getView() {
        return view;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /** The inventory the raw slot lies in, or null outside the view. */
    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : view.getInventory(rawSlot);
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The item in the clicked slot, or null outside the view. */
    public ItemStack getCurrentItem() {
        return rawSlot < 0 ? null : view.getItem(rawSlot);
    }

    /** What the clicker holds on the cursor in this view. */
    public ItemStack getCursor() {
        return view.getCursor();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
