/*
 * Completes a restore session: while one is active, the player's next right-click on a block
 * either registers a new Improved Hopper at that hopper or explains why it cannot. A successful
 * restore creates a HopperNode owned by the player, stores it in the plugin's node map and world
 * index, requests an async save, and adds a hologram when a hologram manager exists. Most outcomes
 * end the session, but clicking something other than a hopper leaves it active so the player can
 * try again.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.util.Limits;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.RestoreSessions;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class RestoreListener implements Listener {
    private final ImprovedHoppers plugin;
    private final MessageService messages;

    public RestoreListener(ImprovedHoppers plugin) {
        this.plugin = plugin;
        // The message service is looked up once here; when it is null, sendMessage uses the
        // built-in fallback texts.
        this.messages = plugin != null ? plugin.getMessageService() : null;
    }

    /**
     * ignoreCancelled skips clicks that another handler has already cancelled, so those never
     * consume a restore session.
     */
    @EventHandler(ignoreCancelled = true)
    public void onRestoreClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        final Player player = event.getPlayer();
        if (player == null || !RestoreSessions.isActive(player.getUniqueId())) return;

        final Block clicked = event.getClickedBlock();
        // A wrong block only sends a hint and deliberately keeps the session open for another
        // attempt.
        if (clicked == null || clicked.getType() != Material.HOPPER) {
            sendMessage(player, "commands.restore.click-hopper",
                    "&cRight-click the broken hopper you want to restore.");
            return;
        }

        // The clicked location is normalized to a block location so its LocationKey matches the
        // keys of stored nodes; if that yields null, the session ends without a message.
        Location blockLocation = LocationUtils.blockLocation(clicked.getLocation());
        if (blockLocation == null) {
            RestoreSessions.clear(player.getUniqueId());
            return;
        }

        // An existing node at this key means the hopper still works, so nothing is created and the
        // session ends.
        if (plugin.getNodes().containsKey(LocationKey.of(blockLocation))) {
            sendMessage(player, "commands.restore.already",
                    "&eThat hopper is already functional.");
            RestoreSessions.clear(player.getUniqueId());
            return;
        }

        // Limits.check returns a ready-made text when the player may not add a hopper here and
        // null otherwise, so its text is sent as is rather than looked up in the message service.
        String limitMessage = Limits.check(plugin, player, blockLocation);
        if (limitMessage != null) {
            player.sendMessage(limitMessage);
            RestoreSessions.clear(player.getUniqueId());
            return;
        }

        // The new node starts with the restoring player's current trust limit as its trust slot
        // count.
        HopperNode node = new HopperNode(blockLocation, player.getUniqueId());
        node.setTrustSlots(Limits.getTrustLimit(player));
        // Both the keyed map and the per-world index receive the node before the async save is
        // requested.
        plugin.getNodes().put(LocationKey.of(blockLocation), node);
        plugin.addNodeToWorldIndex(node);
        plugin.saveNodesAsync();

        if (plugin.getHologramManager() != null) {
            plugin.getHologramManager().create(node);
        }

        sendMessage(player, "commands.restore.success", "&aRestored your Improved Hopper.");
        RestoreSessions.clear(player.getUniqueId());
    }

    /**
     * Works like the other listeners' helpers but without placeholders: configured text first,
     * then the colored fallback, and nothing is sent when both are missing or blank.
     */
    private void sendMessage(Player player, String path, String fallback) {
        if (player == null) {
            return;
        }
        String value = null;
        if (messages != null && path != null && !path.trim().isEmpty()) {
            value = messages.get(path);
        }
        if (value == null || value.trim().isEmpty()) {
            value = fallback != null ? Text.color(fallback) : null;
        }
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        player.sendMessage(value);
    }
}
