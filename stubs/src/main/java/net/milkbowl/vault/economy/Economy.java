// Stand-in for Vault's net.milkbowl.vault.economy.Economy (not the real API): only what
// ImprovedHoppers calls (its name, a balance, a withdrawal).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
