/*
 * Handles use of the remote-controller item. Right-clicking air opens the network overview.
 * Right-clicking a claimed hopper the player can manage stores it as the remote's target, and
 * other actions fall back to the stored target, whose access is checked again and cleared on
 * refusal. Sneaking then opens the hopper's main menu, and otherwise the network menu with the
 * remote stack. Messages come from the message service with location and hopper-name placeholders,
 * or from built-in fallback text.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.HopperMainMenu;
import net.norvolio.improvedhoppers.gui.NetworkMenu;
import net.norvolio.improvedhoppers.gui.NetworkOverviewMenu;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.util.Items;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.PlayerCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class RemoteListener implements Listener {

    private final ImprovedHoppers plugin;
    private final MessageService messages;

    public RemoteListener(ImprovedHoppers plugin) {
        this.plugin = plugin;
        this.messages = plugin != null ? plugin.getMessageService() : null;
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        ItemStack item = e.getItem();
        // The event's item is checked first, so interactions without a remote return before
        // anything is cancelled.
        if (!Items.isRemoteController(item)) return;

        ItemStack remote = resolveRemoteItem(e);
        if (remote == null) return;

        // Every action with a remote is cancelled, left clicks included, so the item never acts on
        // the world normally.
        e.setCancelled(true);
        Player p = e.getPlayer();

        if (e.getAction() == Action.RIGHT_CLICK_AIR) {
            NetworkOverviewMenu.open(p);
            return;
        }

        HopperNode node = null;

        // Left clicks and physical actions skip this block and use the stored target below.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block b = e.getClickedBlock();
            if (b != null && b.getType() == Material.HOPPER) {
                Location blockLocation = LocationUtils.blockLocation(b.getLocation());
                if (blockLocation == null) {
                    return;
                }
                node = plugin.getNodes().get(LocationKey.of(blockLocation));
                if (node == null) {
                    sendMessage(p, "remote.messages.hopper-not-claimed",
                            "&cThat hopper is not claimed.",
                            combinePlaceholders(createLocationPlaceholders(blockLocation), "hopper", ""));
                    return;
                }
                if (!node.canManage(p.getUniqueId(), p.hasPermission("improvedhoppers.admin"))) {
                    sendMessage(p, "remote.messages.no-access",
                            "&cYou don't have access.",
                            combinePlaceholders(createLocationPlaceholders(node.getLocation()), "hopper", hopperName(node)));
                    return;
                }
                // The target is written to the stack from resolveRemoteItem, which is the one in
                // the acting hand when that hand holds a remote.
                Items.setRemoteTarget(remote, blockLocation);
            }
        }

        // node is still null after a click on a non-hopper block or after any action other than a
        // right click.
        if (node == null) {
            Location loc = Items.getRemoteTarget(remote);
            if (loc == null) {
                sendMessage(p, "remote.messages.no-hopper-selected", "&cNo hopper selected. Right-click one to set.");
                return;
            }
            node = plugin.getNodes().get(LocationKey.of(loc));
            if (node == null) {
                sendMessage(p, "remote.messages.target-not-found",
                        "&cTarget hopper not found.",
                        combinePlaceholders(createLocationPlaceholders(loc), "hopper", ""));
                return;
            }
            if (!node.canManage(p.getUniqueId(), p.hasPermission("improvedhoppers.admin"))) {
                sendMessage(p, "remote.messages.no-access",
                        "&cYou don't have access.",
                        combinePlaceholders(createLocationPlaceholders(node.getLocation()), "hopper", hopperName(node)));
                // The stored target is reset to null when access is refused.
                Items.setRemoteTarget(remote, null);
                return;
            }
        }

        if (p.isSneaking()) {
            HopperMainMenu.open(p, node);
        } else {
            NetworkMenu.open(p, node, remote);
        }
    }

    /**
     * Prefers the stack actually in the hand that fired the event, read from the player's
     * inventory, and falls back to the event's item when the hand is null or that slot holds no
     * remote.
     */
    private ItemStack resolveRemoteItem(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        EquipmentSlot hand = e.getHand();
        if (hand == EquipmentSlot.HAND) {
            ItemStack main = PlayerCompat.mainHandItem(p);
            if (Items.isRemoteController(main)) {
                return main;
            }
        } else if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack off = p.getInventory().getItemInOffHand();
            if (Items.isRemoteController(off)) {
                return off;
            }
        }
        ItemStack fallback = e.getItem();
        return Items.isRemoteController(fallback) ? fallback : null;
    }

    private void sendMessage(Player player, String path, String fallback, Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = null;
        MessageService service = messageService();
        if (service != null && path != null && !path.trim().isEmpty()) {
            value = (placeholders == null || placeholders.length == 0)
                    ? service.get(path)
                    : service.get(path, placeholders);
        }
        if (value == null || value.trim().isEmpty()) {
            if (fallback == null || fallback.trim().isEmpty()) {
                return;
            }
            value = Text.color(fallback);
        }
        player.sendMessage(value);
    }

    /**
     * When the constructor stored null but the plugin exists, the service is looked up again on
     * each call.
     */
    private MessageService messageService() {
        if (messages != null) {
            return messages;
        }
        return plugin != null ? plugin.getMessageService() : null;
    }

    /**
     * Joins two flat key/value arrays. When one side is empty, the other is returned as is rather
     * than copied. Example: the 10-element location array plus {"hopper", name} gives 12 elements,
     * with the hopper pair last.
     */
    private Object[] combinePlaceholders(Object[] base, Object... additional) {
        boolean baseEmpty = base == null || base.length == 0;
        boolean addEmpty = additional == null || additional.length == 0;
        if (baseEmpty && addEmpty) {
            return new Object[0];
        }
        if (baseEmpty) {
            return additional == null ? new Object[0] : additional;
        }
        if (addEmpty) {
            return base;
        }
        Object[] combined = new Object[base.length + additional.length];
        System.arraycopy(base, 0, combined, 0, base.length);
        System.arraycopy(additional, 0, combined, base.length, additional.length);
        return combined;
    }

    /**
     * Always yields the same five key/value pairs. A null location gives empty strings and zero
     * coordinates, so templates that use these keys still receive values.
     */
    private Object[] createLocationPlaceholders(Location location) {
        if (location == null) {
            return new Object[]{"location", "", "world", "", "x", 0, "y", 0, "z", 0};
        }
        String worldName = location.getWorld() != null ? location.getWorld().getName() : "";
        return new Object[]{
                "location", formatLocation(location),
                "world", worldName,
                "x", location.getBlockX(),
                "y", location.getBlockY(),
                "z", location.getBlockZ()
        };
    }

    /**
     * Returns only "x,y,z", since the world name is passed separately under the "world" key.
     */
    private String formatLocation(Location location) {
        if (location == null) {
            return "";
        }
        return location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * A missing node or name yields an empty string for the placeholder.
     */
    private String hopperName(HopperNode node) {
        if (node == null) {
            return "";
        }
        String name = node.getName();
        return name == null ? "" : name;
    }
}
