/*
 * Reads a "<player> <role>" reply in chat while the sender has a pending trust session, and adds
 * that player to the hopper's trusted map with the given role. As with renaming, the chat handler
 * only cancels the message and schedules a main-thread task. That task checks the input in a fixed
 * order: cancel word, argument count, known player, not already trusted, trust limit, then role
 * name. It either updates the node or reports the first failed check, and then always ends the
 * session and reopens the trusted menu.
 */
package net.norvolio.improvedhoppers.listener;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.TrustSessions;
import net.norvolio.improvedhoppers.gui.TrustedMenu;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.Limits;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class TrustPromptListener implements Listener {
    /**
     * Fallback texts used when the message service has no text at the matching key.
     */
    private static final String CANCEL_FALLBACK = "&eCancelled.";
    private static final String USAGE_FALLBACK = "&cUsage: <player> <role>. Roles: view, manage.";

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        HopperNode node = TrustSessions.get(e.getPlayer().getUniqueId());
        if (node == null) return;
        // The reply is cancelled here, before the handler returns, so it never shows in public
        // chat.
        e.setCancelled(true);

        final Player p = e.getPlayer();
        final String msg = e.getMessage();
        Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> {
            MessageService messages = ImprovedHoppers.get().getMessageService();
            // Only the whole message counts as cancel: "cancel now" splits into two words and is
            // handled as player "cancel" with role "now".
            if (msg.equalsIgnoreCase("cancel")) {
                sendMessage(p, messages, "trusted-menu.prompts.cancelled", CANCEL_FALLBACK);
            } else {
                // The split is on runs of whitespace, so only the first two words are used;
                // "someone  manage extra" gives player "someone" and role "manage", and "extra" is
                // ignored.
                String[] parts = msg.split("\\s+");
                if (parts.length < 2) {
                    sendMessage(p, messages, "trusted-menu.prompts.usage", USAGE_FALLBACK);
                } else {
                    // Lookup by name can return a player who never joined, so a non-null UUID does
                    // not prove the name is known; hasPlayedBefore does.
                    OfflinePlayer op = Bukkit.getOfflinePlayer(parts[0]);
                    String inputName = parts[0];
                    // An unknown-player reply echoes the name exactly as it was typed.
                    if (op == null || op.getUniqueId() == null || !op.hasPlayedBefore()) {
                        sendMessage(p, messages, "trusted-menu.prompts.unknown-player",
                                "&cUnknown player: &f" + inputName, "player", inputName);
                    } else if (node.getTrusted().containsKey(op.getUniqueId())) {
                        // The UUID string stands in when the offline player has no known name.
                        String targetName = op.getName() != null ? op.getName() : op.getUniqueId().toString();
                        sendMessage(p, messages, "trusted-menu.prompts.already-trusted",
                                "&eAlready trusted: &f" + targetName, "player", targetName);
                    } else {
                        // The limit is recomputed from the player who typed the reply and written
                        // onto the node on every attempt. With a limit of 3, a node already
                        // trusting 3 players is refused, while one trusting 2 accepts a third.
                        int max = Limits.getTrustLimit(p);
                        node.setTrustSlots(max);
                        if (node.getTrusted().size() >= max) {
                            sendMessage(p, messages, "trusted-menu.messages.limit-reached",
                                    "&cReached trusted limit (&f" + node.getTrusted().size() + "&c/&f" + max + "&c).",
                                    "current", node.getTrusted().size(),
                                    "limit", max);
                        } else {
                            String roleInput = parts[1];
                            try {
                                // Upper-casing maps input like "view" or "Manage" onto the enum
                                // constants; any other word makes valueOf throw
                                // IllegalArgumentException, which is caught below.
                                HopperNode.HopperRole role = HopperNode.HopperRole.valueOf(roleInput.toUpperCase());
                                node.getTrusted().put(op.getUniqueId(), role);
                                node.markDirty();
                                // The reported limit is read back from the node, which was just
                                // set to max above.
                                String resolvedName = op.getName() != null ? op.getName() : op.getUniqueId().toString();
                                String roleName = role.name().toLowerCase();
                                sendMessage(p, messages, "trusted-menu.messages.trusted",
                                        "&aTrusted &e" + resolvedName + " &7as &f" + roleName,
                                        "player", resolvedName,
                                        "role", roleName,
                                        "current", node.getTrusted().size(),
                                        "limit", node.getTrustSlots());
                            } catch (IllegalArgumentException ex) {
                                // The fallback shows the role as typed, while the placeholder
                                // receives it lower-cased.
                                sendMessage(p, messages, "trusted-menu.prompts.unknown-role",
                                        "&cUnknown role: &f" + roleInput + " &7(use view or manage)",
                                        "role", roleInput.toLowerCase());
                            }
                        }
                    }
                }
            }

            // The session ends on every outcome, failures included, so a mistyped reply means
            // starting the prompt again; the trusted menu is reopened either way.
            TrustSessions.clear(p.getUniqueId());
            TrustedMenu.open(p, node);
        });
    }

    /**
     * Callers pass placeholders as alternating name and value arguments. Configured text is used
     * when present; otherwise the colored fallback is sent, and nothing is sent when both are
     * missing or blank.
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
