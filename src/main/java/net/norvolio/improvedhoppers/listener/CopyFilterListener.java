/*
 * Completes a copy-filter session: when a player with a pending session right-clicks a container,
 * each distinct material inside becomes a filter on the session's hopper node. The checks run in
 * this order: the block is a container, the player may manage the node, and the world is not
 * disabled. Failing one of the last two ends the session. On success the click is cancelled, the
 * session is cleared and the node's main menu reopens. Messages come from the MessageService, or
 * from built-in text if it gives nothing.
 */
package net.norvolio.improvedhoppers.listener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.CopyFilterSessions;
import net.norvolio.improvedhoppers.gui.HopperMainMenu;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CopyFilterListener implements Listener {

    private final MessageService messages;

    public CopyFilterListener() {
        // Passes null when the plugin instance is not available yet. messageService then looks the
        // service up again each time a message is sent.
        this(ImprovedHoppers.get() != null ? ImprovedHoppers.get().getMessageService() : null);
    }

    public CopyFilterListener(MessageService messages) {
        this.messages = messages;
    }

    @EventHandler
    public void onWorldClick(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player p = e.getPlayer();
        CopyFilterSessions.Session s = CopyFilterSessions.get(p.getUniqueId());
        if (s == null) return;

        Block clicked = e.getClickedBlock();
        // A click on a non-container keeps the session open, so the player can simply click
        // another block.
        if (clicked == null || InventoryUtils.getInventory(clicked) == null) {
            sendMessage(p, "copy-session.messages.invalid-container", "&eThat\u2019s not a container. Right-click a chest/barrel/shulker, etc.", "block", clicked != null ? clicked.getType() : null);
            return;
        }

        HopperNode node = s.node;
        // Passes whether the player holds improvedhoppers.admin, so canManage can take it into
        // account alongside ownership.
        if (!node.canManage(p.getUniqueId(), p.hasPermission("improvedhoppers.admin"))) {
            sendMessage(p, "copy-session.messages.no-access", "&cYou don\u2019t have access to manage that hopper.", "hopper", node.getName());
            CopyFilterSessions.clear(p.getUniqueId());
            return;
        }

        // World gate
        if (ImprovedHoppers.get().worldDisabled(clicked.getWorld())) {
            sendMessage(p, "copy-session.messages.world-disabled", "&cImproved Hoppers is disabled in this world.", "world", clicked.getWorld() != null ? clicked.getWorld().getName() : "");
            CopyFilterSessions.clear(p.getUniqueId());
            return;
        }

        Inventory inv = InventoryUtils.getInventory(clicked);
        if (inv == null) return;

        // Collecting into a set adds each material once. For example, three stacks of STONE and
        // one of DIRT give two filters to check.
        Set<Material> types = new HashSet<>();
        for (ItemStack it : inv.getContents()) {
            if (it != null && it.getType() != Material.AIR) types.add(it.getType());
        }

        boolean changed = false;
        for (Material m : types) {
            // Existing filters are left untouched and only reported. A new filter starts with an
            // empty list.
            var existing = node.getFilters().get(m);
            if (existing == null) {
                node.getFilters().put(m, new ArrayList<>());
                sendMessage(p, "copy-session.messages.filter-added", "&aAdded filter: &e" + m, "material", m);
                changed = true;
            } else {
                sendMessage(p, "copy-session.messages.filter-skipped", "&eSkipped existing filter: &f" + m, "material", m);
            }
        }
        // The node is marked dirty only when at least one filter was actually added.
        if (changed) node.markDirty();
        // Cancelled only on success, so the clicked container does not open over the menu.
        e.setCancelled(true);
        CopyFilterSessions.clear(p.getUniqueId());
        HopperMainMenu.open(p, node);
    }

    private void sendMessage(Player player, String path, String fallback, Object... placeholders) {
        if (player == null) return;
        String message = null;
        MessageService svc = messageService();
        if (svc != null && path != null && !path.trim().isEmpty()) {
            // Placeholders are passed as alternating name and value arguments, for example
            // "material", m.
            message = placeholders != null && placeholders.length != 0 ? svc.get(path, placeholders) : svc.get(path);
        }
        // A missing or blank message uses the fallback text. A blank fallback sends nothing at
        // all.
        if (message == null || message.trim().isEmpty()) {
            if (fallback == null || fallback.trim().isEmpty()) {
                return;
            }
            message = Text.color(fallback);
        }
        player.sendMessage(message);
    }

    private MessageService messageService() {
        // The injected service takes priority over the plugin's current one.
        if (messages != null) {
            return messages;
        }
        ImprovedHoppers plugin = ImprovedHoppers.get();
        return plugin != null ? plugin.getMessageService() : null;
    }
}
