/*
 * Tracks which hopper node each player is adding trusted players to by chat. start refreshes the
 * node's trust slot limit for that player, records the session under the player's UUID, and sends
 * instructions with the current and maximum trusted counts. get looks a session up, and clear or
 * clearAll end sessions.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.Limits;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.entity.Player;

public final class TrustSessions {
    /**
     * One session per player; starting again replaces the stored node.
     */
    private static final Map<UUID, HopperNode> SESSIONS = new ConcurrentHashMap<>();
    private TrustSessions() {}

    public static void start(Player player, HopperNode node) {
        if (player == null || node == null) return;
        node.setTrustSlots(Limits.getTrustLimit(player));
        SESSIONS.put(player.getUniqueId(), node);
        MessageService service = ImprovedHoppers.get().getMessageService();
        int current = node.getTrusted().size();
        int limit = node.getTrustSlots();
        String message = null;
        if (service != null) {
            String playerName = player.getName();
            // A blank name falls back to the UUID string for the player placeholder.
            if (playerName == null || playerName.trim().isEmpty()) {
                playerName = player.getUniqueId().toString();
            }
            message = service.get("prompts.trusted-player", "player", playerName, "current", current, "limit", limit);
        }
        // Used when the message service is absent or yields blank text; the counts are
        // concatenated directly.
        if (message == null || message.trim().isEmpty()) {
            message = Text.color("&aType '<player> <role>' in chat. Roles: view, manage. Type 'cancel' to abort. &7Trusted: " + current + "/" + limit);
        }
        player.sendMessage(message);
    }

    public static HopperNode get(UUID player) { return SESSIONS.get(player); }
    public static void clear(UUID player) { SESSIONS.remove(player); }

    public static void clearAll() { SESSIONS.clear(); }
}
