package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.HopperMainMenu;
import net.norvolio.improvedhoppers.gui.HopperMenu;
import net.norvolio.improvedhoppers.util.VisualizerSessions;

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
        InventoryHolder holder = e.getInventory().getHolder();
        // Only handle inventories owned by one of our custom menus
        if (!(holder instanceof HopperMainMenu || holder instanceof HopperMenu || holder instanceof net.norvolio.improvedhoppers.gui.SettingsMenu
                || holder instanceof net.norvolio.improvedhoppers.gui.TrustedMenu || holder instanceof net.norvolio.improvedhoppers.gui.FuelLinkMenu
                || holder instanceof net.norvolio.improvedhoppers.gui.LinkDetailMenu || holder instanceof net.norvolio.improvedhoppers.gui.ChangeTypeMenu
                || holder instanceof net.norvolio.improvedhoppers.gui.ItemSearchMenu || holder instanceof net.norvolio.improvedhoppers.gui.StatsMenu
                || holder instanceof net.norvolio.improvedhoppers.gui.NetworkMenu || holder instanceof net.norvolio.improvedhoppers.gui.NetworkOverviewMenu
                || holder instanceof net.norvolio.improvedhoppers.gui.SimulationResultMenu || holder instanceof net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu
                || holder instanceof net.norvolio.improvedhoppers.gui.admin.WorldsSettingsMenu || holder instanceof net.norvolio.improvedhoppers.gui.admin.FuelValuesSettingsMenu
                || holder instanceof net.norvolio.improvedhoppers.gui.FilterMenu || holder instanceof net.norvolio.improvedhoppers.gui.ExperienceMenu)) return;
        // Cancelled before any other check so items cannot be moved in plugin menus, even by
        // non-player clickers or by clicks in the player's own inventory.
        e.setCancelled(true); // Prevent item moving
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        // Clicks in the player's own inventory below the menu stay cancelled but are not routed.
        // The raw slot therefore always indexes the top menu.
        if (e.getClickedInventory() == null || e.getClickedInventory().getHolder() != holder) return; // Ignore clicks outside the menu

        boolean right = e.isRightClick(); // Right vs left click modifiers
        boolean shift = e.isShiftClick();
        int slot = e.getRawSlot();
        if (holder instanceof HopperMainMenu) {
            ((HopperMainMenu) holder).onClick(p, slot);
        } else if (holder instanceof HopperMenu) {
            ((HopperMenu) holder).onClick(p, slot, right, shift);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.SettingsMenu) {
            ((net.norvolio.improvedhoppers.gui.SettingsMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.TrustedMenu) {
            ((net.norvolio.improvedhoppers.gui.TrustedMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.FuelLinkMenu) {
            ((net.norvolio.improvedhoppers.gui.FuelLinkMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.LinkDetailMenu) {
            ((net.norvolio.improvedhoppers.gui.LinkDetailMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.FilterMenu) {
            ((net.norvolio.improvedhoppers.gui.FilterMenu) holder).onClick(p, slot, right, shift);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.ChangeTypeMenu) {
            ((net.norvolio.improvedhoppers.gui.ChangeTypeMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.ItemSearchMenu) {
            ((net.norvolio.improvedhoppers.gui.ItemSearchMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.StatsMenu) {
            ((net.norvolio.improvedhoppers.gui.StatsMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.NetworkMenu) {
            ((net.norvolio.improvedhoppers.gui.NetworkMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.NetworkOverviewMenu) {
            ((net.norvolio.improvedhoppers.gui.NetworkOverviewMenu) holder).onClick(p, slot, right, shift);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.SimulationResultMenu) {
            ((net.norvolio.improvedhoppers.gui.SimulationResultMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu) {
            ((net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.admin.WorldsSettingsMenu) {
            ((net.norvolio.improvedhoppers.gui.admin.WorldsSettingsMenu) holder).onClick(p, slot);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.admin.FuelValuesSettingsMenu) {
            ((net.norvolio.improvedhoppers.gui.admin.FuelValuesSettingsMenu) holder).onClick(p, slot, right);
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.ExperienceMenu) {
            ((net.norvolio.improvedhoppers.gui.ExperienceMenu) holder).onClick(p, slot);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag is cancelled in every plugin menu, as a click is; the menus onClick routes all
        // live in the gui package. No item then lands in a menu slot.
        InventoryHolder holder = e.getInventory().getHolder();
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
        if (holder instanceof net.norvolio.improvedhoppers.gui.FilterMenu) {
            ((net.norvolio.improvedhoppers.gui.FilterMenu) holder).onClose((Player) e.getPlayer());
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.LinkDetailMenu) {
            ((net.norvolio.improvedhoppers.gui.LinkDetailMenu) holder).onClose((Player) e.getPlayer());
        }
        // Admin sub-menus return to the admin settings menu on the next tick
        if (holder instanceof net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu) {
            Player p = (Player) e.getPlayer();
            if (!net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu.isPrompting(p.getUniqueId())) {
                org.bukkit.Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> net.norvolio.improvedhoppers.gui.SettingsMenu.openAdmin(p));
            }
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.admin.WorldsSettingsMenu) {
            Player p = (Player) e.getPlayer();
            org.bukkit.Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> net.norvolio.improvedhoppers.gui.SettingsMenu.openAdmin(p));
        } else if (holder instanceof net.norvolio.improvedhoppers.gui.admin.FuelValuesSettingsMenu) {
            Player p = (Player) e.getPlayer();
            org.bukkit.Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> net.norvolio.improvedhoppers.gui.SettingsMenu.openAdmin(p));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Visualizer sessions are keyed by player UUID and would otherwise outlive the player's
        // connection.
        VisualizerSessions.clear(e.getPlayer().getUniqueId());
    }
}
