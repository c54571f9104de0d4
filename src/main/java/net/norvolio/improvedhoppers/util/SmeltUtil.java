/*
 * Unlocks smelting on a hopper node for a player. When the configured unlock cost is positive it
 * is charged first, and a result message is sent either way.
 */
package net.norvolio.improvedhoppers.util;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;

import org.bukkit.entity.Player;

public final class SmeltUtil {

    private SmeltUtil() {
    }

    public static boolean tryUnlock(Player p, HopperNode node) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        double cost = ImprovedHoppers.get().getConfig().getDouble("general.hopper.smelt.unlockCost", 0.0);
        // A cost of zero or less, including an absent key, unlocks for free without touching the
        // economy.
        if (cost > 0.0) {
            if (ImprovedHoppers.get().getEconomy().getBalance(p) < cost) {
                p.sendMessage(resolveMessage(
                        messages,
                        "filter-browser-menu.messages.insufficient-funds",
                        "&cNot enough funds."));
                return false;
            }
            ImprovedHoppers.get().getEconomy().withdrawPlayer(p, cost);
        }
        node.setSmeltUnlocked(true);
        p.sendMessage(resolveMessage(
                messages,
                "filter-browser-menu.messages.smelting-unlocked",
                "&aSmelting unlocked."));
        return true;
    }

    /**
     * A missing service or a null or blank message falls back to the colour-translated default; a
     * found message is returned unchanged.
     */
    private static String resolveMessage(MessageService messages, String key, String fallback) {
        String value = messages != null ? messages.get(key) : null;
        if (value == null || value.trim().isEmpty()) {
            return Text.color(fallback);
        }
        return value;
    }
}
