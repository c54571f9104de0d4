/*
 * Replaces the experience from a thrown experience bottle with the value stored on its item. The
 * item is read by reflection from the thrown entity, trying getItem first and then getItemStack.
 * Nothing changes if neither accessor returns an ItemStack or the item has no stored value.
 */
package net.norvolio.improvedhoppers.listener;

import java.lang.reflect.Method;

import net.norvolio.improvedhoppers.util.Items;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ExpBottleEvent;
import org.bukkit.inventory.ItemStack;

/** Overwrites thrown experience bottle XP with the value stored on the item. */
public class ExperienceBottleListener implements Listener {

    /**
     * Skips events that are already cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onExpBottle(ExpBottleEvent event) {
        ItemStack item = resolveItem(event);
        if (item == null) return;

        Integer stored = Items.getExperienceBottleValue(item);
        // A null value means nothing is stored, so the normal amount of experience is kept.
        if (stored == null) return;

        event.setExperience(stored);
    }

    private ItemStack resolveItem(ExpBottleEvent event) {
        if (event == null || event.getEntity() == null) return null;

        ItemStack stack = invokeItemMethod(event, "getItem");
        if (stack != null) return stack;

        // Alternative accessor name
        return invokeItemMethod(event, "getItemStack");
    }

    private ItemStack invokeItemMethod(ExpBottleEvent event, String methodName) {
        try {
            // getMethod finds only public methods, including inherited ones, on the entity's
            // runtime class.
            Method m = event.getEntity().getClass().getMethod(methodName);
            Object result = m.invoke(event.getEntity());
            // A result that is not an ItemStack is handled the same way as a missing method.
            if (result instanceof ItemStack is) {
                return is;
            }
        } catch (ReflectiveOperationException | SecurityException ignored) {
            // Method not present on this version/implementation - just fall through.
        }
        return null;
    }
}
