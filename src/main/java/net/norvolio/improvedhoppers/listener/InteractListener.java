/*
 * Opens a node's menu when a player right-clicks a hopper block registered as a node, but only if
 * canManage allows it; otherwise it sends a denial message. Every right-click on a node hopper is
 * cancelled, so the vanilla hopper screen never opens. Hoppers that are not nodes are left to
 * vanilla.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class InteractListener implements Listener {
    private final ImprovedHoppers plugin;
    public InteractListener(ImprovedHoppers plugin) { this.plugin = plugin; }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = e.getClickedBlock();
        if (b == null || b.getType() != Material.HOPPER) return;
        Player p = e.getPlayer();

        HopperNode n = plugin.getNodes().get(LocationKey.of(b.getLocation()));
        // Hoppers that are not nodes are left alone, and their click is not cancelled.
        if (n == null) return;
        // The same click may fire again for the off hand; that event is only cancelled, so the
        // menu or the denial comes once.
        if (e.getHand() == EquipmentSlot.OFF_HAND) {
            e.setCancelled(true);
            return;
        }
        if (!n.canManage(p.getUniqueId(), p.hasPermission("improvedhoppers.admin"))) {
            String denial = resolveCannotManageMessage();
            if (denial != null && !denial.trim().isEmpty()) {
                p.sendMessage(denial);
            }
            // The click is cancelled even when access is denied, so the vanilla hopper screen
            // stays closed.
            e.setCancelled(true);
            return;
        }
        // The click is cancelled before opening the menu so vanilla does not open its own hopper
        // screen as well.
        e.setCancelled(true);
        n.openMenu(p);
    }

    private String resolveCannotManageMessage() {
        MessageService svc = plugin.getMessageService();
        String message = svc != null ? svc.get("interact.cannot-manage") : null;
        // A missing or blank configured message falls back to built-in red text, so a denial
        // always has something to send.
        if (message == null || message.trim().isEmpty()) {
            message = Text.color("&cYou cannot manage this hopper.");
        }
        return message;
    }
}
