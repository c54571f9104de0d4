/*
 * Turns a player's next chat message into a hopper name while that player has a pending rename
 * session. The chat handler only checks for a session and cancels the message. It then hands the
 * work to a main-thread task, which renames the node, reports the outcome, ends the session and
 * reopens the settings menu for the same node.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.RenameSessions;
import net.norvolio.improvedhoppers.gui.SettingsMenu;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class RenamePromptListener implements Listener {
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        HopperNode node = RenameSessions.get(e.getPlayer().getUniqueId());
        if (node == null) return;
        // Cancelling keeps the typed name out of public chat, and it has to happen here, before
        // the handler returns, for the cancel to take effect.
        e.setCancelled(true);

        final Player p = e.getPlayer();
        final String msg = e.getMessage();
        // Renaming, messaging and opening the menu are deferred to the server's main thread
        // through the scheduler rather than run on the chat thread.
        Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> {
            MessageService messages = ImprovedHoppers.get().getMessageService();
            // Any casing of the single word "cancel" aborts without touching the node's name.
            if (msg.equalsIgnoreCase("cancel")) {
                sendMessage(p, messages, "rename-prompt.messages.cancelled", "&eCancelled.");
            } else {
                String name = msg.trim();
                node.setName(name);
                // The name is read back after setName instead of using the trimmed input, so
                // whatever setName stores decides the reply, and a null result selects the
                // "cleared" message.
                if (node.getName() == null) {
                    sendMessage(p, messages, "rename-prompt.messages.cleared", "&aHopper name cleared.");
                } else {
                    String nodeName = node.getName();
                    sendMessage(p, messages, "rename-prompt.messages.renamed", "&aHopper renamed to &f" + nodeName, "name", nodeName);
                }
            }

            // The session is cleared on every branch, cancel included, so the player's following
            // chat messages are ordinary chat again.
            RenameSessions.clear(p.getUniqueId());
            SettingsMenu.open(p, node);
        });
    }

    /**
     * Uses the configured text at path, passing placeholders only when some were given; a missing
     * or blank lookup falls back to the colored fallback, and if both are blank nothing is sent.
     */
    private void sendMessage(Player player, MessageService messages, String path, String fallback, Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = null;
        if (messages != null && path != null && !path.trim().isEmpty()) {
            value = (placeholders == null || placeholders.length == 0)
                    ? messages.get(path)
                    : messages.get(path, placeholders);
        }
        if (value == null || value.trim().isEmpty()) {
            if (fallback == null || fallback.trim().isEmpty()) {
                return;
            }
            value = Text.color(fallback);
        }
        player.sendMessage(value);
    }
}
