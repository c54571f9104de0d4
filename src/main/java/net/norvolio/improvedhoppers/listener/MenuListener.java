/*
 * Routes inventory clicks, drags and closes in the plugin's own menus to those menu objects, and
 * clears visualizer state when a player quits. Menus are recognised by their InventoryHolder type.
 * Clicks and drags in them are cancelled, so menu code reacts to the slot number and click flags
 * rather than to items actually moving. On close some menus get a callback, and the three admin
 * sub-menus reopen the admin settings menu on the next tick.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.ChangeTypeMenu;
import net.norvolio.improvedhoppers.gui.ExperienceMenu;
import net.norvolio.improvedhoppers.gui.FilterMenu;
import net.norvolio.improvedhoppers.gui.FuelLinkMenu;
import net.norvolio.improvedhoppers.gui.HopperMainMenu;
import net.norvolio.improvedhoppers.gui.HopperMenu;
import net.norvolio.improvedhoppers.gui.ItemSearchMenu;
import net.norvolio.improvedhoppers.gui.LinkDetailMenu;
import net.norvolio.improvedhoppers.gui.NetworkMenu;
import net.norvolio.improvedhoppers.gui.NetworkOverviewMenu;
import net.norvolio.improvedhoppers.gui.SettingsMenu;
import net.norvolio.improvedhoppers.gui.SimulationResultMenu;
import net.norvolio.improvedhoppers.gui.StatsMenu;
import net.norvolio.improvedhoppers.gui.TrustedMenu;
import net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu;
import net.norvolio.improvedhoppers.gui.admin.FuelValuesSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.WorldsSettingsMenu;
import net.norvolio.improvedhoppers.util.VisualizerSessions;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;

// Intercepts all clicks inside plugin menus and routes to menu classes
public class MenuListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // This list must match the dispatch chain below; a menu type handled there but missing
        // here never receives clicks.
        InventoryHolder holder = e.getInventory().getHolder();
        // Only handle inventories owned by one of our custom menus
        if (!(holder instanceof HopperMainMenu || holder instanceof HopperMenu || holder instanceof SettingsMenu
                || holder instanceof TrustedMenu || holder instanceof FuelLinkMenu
                || holder instanceof LinkDetailMenu || holder instanceof ChangeTypeMenu
                || holder instanceof ItemSearchMenu || holder instanceof StatsMenu
                || holder instanceof NetworkMenu || holder instanceof NetworkOverviewMenu
                || holder instanceof SimulationResultMenu || holder instanceof ConfigSectionMenu
                || holder instanceof WorldsSettingsMenu || holder instanceof FuelValuesSettingsMenu
                || holder instanceof FilterMenu || holder instanceof ExperienceMenu)) return;
        // Cancelled before the player check, so no clicker of any kind can move items in a menu.
        e.setCancelled(true); // Prevent item moving
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        // Clicks in the player's own inventory under the menu stay cancelled but are not
        // dispatched.
        if (e.getClickedInventory() == null || e.getClickedInventory().getHolder() != holder) return; // Ignore clicks outside the menu

        boolean right = e.isRightClick(); // Right vs left click modifiers
        boolean shift = e.isShiftClick();
        // Slots of the top inventory start at raw slot 0, so this equals the menu's own slot
        // index.
        int slot = e.getRawSlot();
        // Each menu type receives only the click flags its onClick accepts.
        if (holder instanceof HopperMainMenu) {
            ((HopperMainMenu) holder).onClick(p, slot);
        } else if (holder instanceof HopperMenu) {
            ((HopperMenu) holder).onClick(p, slot, right, shift);
        } else if (holder instanceof SettingsMenu) {
            ((SettingsMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof TrustedMenu) {
            ((TrustedMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof FuelLinkMenu) {
            ((FuelLinkMenu) holder).onClick(p, slot);
        } else if (holder instanceof LinkDetailMenu) {
            ((LinkDetailMenu) holder).onClick(p, slot);
        } else if (holder instanceof FilterMenu) {
            ((FilterMenu) holder).onClick(p, slot, right, shift);
        } else if (holder instanceof ChangeTypeMenu) {
            ((ChangeTypeMenu) holder).onClick(p, slot);
        } else if (holder instanceof ItemSearchMenu) {
            ((ItemSearchMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof StatsMenu) {
            ((StatsMenu) holder).onClick(p, slot);
        } else if (holder instanceof NetworkMenu) {
            ((NetworkMenu) holder).onClick(p, slot);
        } else if (holder instanceof NetworkOverviewMenu) {
            ((NetworkOverviewMenu) holder).onClick(p, slot, right, shift);
        } else if (holder instanceof SimulationResultMenu) {
            ((SimulationResultMenu) holder).onClick(p, slot);
        } else if (holder instanceof ConfigSectionMenu) {
            ((ConfigSectionMenu) holder).onClick(p, slot);
        } else if (holder instanceof WorldsSettingsMenu) {
            ((WorldsSettingsMenu) holder).onClick(p, slot);
        } else if (holder instanceof FuelValuesSettingsMenu) {
            ((FuelValuesSettingsMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof ExperienceMenu) {
            ((ExperienceMenu) holder).onClick(p, slot);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag is cancelled in every plugin menu, as a click is; the menus onClick routes all
        // live in the gui package. No item then lands in a menu slot.
        InventoryHolder holder = e.getInventory().getHolder();
        // The package-name test also covers the admin subpackage and any other holder class in the
        // gui package, not just those listed in onClick.
        if (holder != null && holder.getClass().getName().startsWith("net.norvolio.improvedhoppers.gui.")) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player)) return;
        InventoryHolder holder = e.getInventory().getHolder();
        // Notify menus that they were closed
        if (holder instanceof HopperMenu) {
            ((HopperMenu) holder).onClose();
        }
        // A HopperMenu has already been notified above; FilterMenu and LinkDetailMenu instead get
        // the player who closed them.
        if (holder instanceof FilterMenu) {
            ((FilterMenu) holder).onClose((Player) e.getPlayer());
        } else if (holder instanceof LinkDetailMenu) {
            ((LinkDetailMenu) holder).onClose((Player) e.getPlayer());
        }
        // Admin sub-menus return to the admin settings menu on the next tick
        if (holder instanceof ConfigSectionMenu) {
            Player p = (Player) e.getPlayer();
            // When ConfigSectionMenu reports a prompt for this player, the admin menu is not
            // reopened.
            if (!ConfigSectionMenu.isPrompting(p.getUniqueId())) {
                // Opening is scheduled for the next tick rather than done inside the close event,
                // which is still being processed.
                Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> SettingsMenu.openAdmin(p));
            }
        } else if (holder instanceof WorldsSettingsMenu) {
            Player p = (Player) e.getPlayer();
            Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> SettingsMenu.openAdmin(p));
        } else if (holder instanceof FuelValuesSettingsMenu) {
            Player p = (Player) e.getPlayer();
            Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> SettingsMenu.openAdmin(p));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops this player's visualizer state so none is kept after they leave.
        VisualizerSessions.clear(e.getPlayer().getUniqueId());
    }
}
