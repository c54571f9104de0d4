// Stand-in for Bukkit's org.bukkit.inventory.Inventory (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A row of slots. As on a server, getItem and getContents hand out the stacks the inventory holds
 * (changing one changes the slot) while setItem keeps a copy of what it is given; an empty slot
 * reads as null. Searching, adding and removing look at the storage slots only (all of them,
 * except in a player's inventory).
 */
public class Inventory implements Iterable<ItemStack> {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    /** How many leading slots hold stored items (add, remove and search work on these). */
    int storageSize() {
        return getSize();
    }

    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && isEmpty(stack)) {
            // A held stack whose amount dropped to zero leaves the slot empty.
            slots[index] = null;
            return null;
        }
        return stack;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || isEmpty(item) ? null : item.clone();
    }

    static boolean isEmpty(ItemStack stack) {
        return stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /**
     * Fills similar stacks up to their maximum first, then empty slots. Answers what did not fit,
     * keyed by argument index: as on a server, that is the argument itself, cut down to the rest.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (isEmpty(item)) {
                continue;
            }
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack held = getItem(slot);
                if (held != null && held.isSimilar(item) && held.getAmount() < max) {
                    int moved = Math.min(remaining, max - held.getAmount());
                    held.setAmount(held.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(remaining, max));
                    setItem(slot, put);
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                item.setAmount(remaining);
                leftovers.put(i, item);
            }
        }
        return leftovers;
    }

    /**
     * Takes the given amounts from similar stacks, first slot first. Answers what could not be
     * found, keyed by argument index.
     */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int remaining = item.getAmount();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack held = getItem(slot);
                if (held != null && held.isSimilar(item)) {
                    int taken = Math.min(remaining, held.getAmount());
                    held.setAmount(held.getAmount() - taken);
                    if (held.getAmount() <= 0) {
                        setItem(slot, null);
                    }
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }

    /** Every slot, null where empty. */
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    public void setContents(ItemStack[] items) {
        if (items.length > getSize()) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + getSize() + " or less");
        }
        for (int i = 0; i < getSize(); i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    /** Whether similar stacks add up to at least {@code amount}. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int found = 0;
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack held = getItem(slot);
            if (held != null && held.isSimilar(item)) {
                found += held.getAmount();
                if (found >= amount) {
                    return true;
                }
            }
        }
        return false;
    }

    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack held = getItem(slot);
            if (held != null && held.getType() == material) {
                found.put(slot, held);
            }
        }
        return found;
    }

    /** The first slot holding that material, or -1. */
    public int first(Material material) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack held = getItem(slot);
            if (held != null && held.getType() == material) {
                return slot;
            }
        }
        return -1;
    }

    /** The first slot holding an equal stack (amount included), or -1. */
    public int first(ItemStack item) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack held = getItem(slot);
            if (held != null && held.equals(item)) {
                return slot;
            }
        }
        return -1;
    }

    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        for (int slot = 0; slot < getSize(); slot++) {
            if (getItem(slot) != null) {
                return false;
            }
        }
        return true;
    }

    /** Empties every slot holding a stack equal to {@code item} (amount included). */
    public void remove(ItemStack item) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack held = getItem(slot);
            if (held != null && held.equals(item)) {
                setItem(slot, null);
            }
        }
    }

    public void clear() {
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, null);
        }
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    /**
     * The container's custom name when its holder has one, else the title given at creation, else
     * the type's default title.
     */
    public String getTitle() {
        String custom = customName();
        if (custom != null) {
            return custom;
        }
        return title != null ? title : type.getDefaultTitle();
    }

    String customName() {
        return holder instanceof Nameable ? ((Nameable) holder).getCustomName() : null;
    }

    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    public void addViewer(HumanEntity viewer) {
        if (!viewers.contains(viewer)) {
            viewers.add(viewer);
        }
    }

    public void removeViewer(HumanEntity viewer) {
        viewers.remove(viewer);
    }

    /** Where the holder is: a container block, a double chest or an entity; null for menus. */
    public Location getLocation() {
        if (holder instanceof BlockState) {
            return ((BlockState) holder).getLocation();
        }
        if (holder instanceof DoubleChest) {
            return ((DoubleChest) holder).getLocation();
        }
        if (holder instanceof Entity) {
            return ((Entity) holder).getLocation();
        }
        return null;
    }

    /** Over the slots as getContents shows them. */
    @Override
    public ListIterator<ItemStack> iterator() {
        // Here ListIterator.set changes only a copied array; in Bukkit it writes the slot.
        return Arrays.asList(getContents()).listIterator();
    }
}
