// Stand-in for Bukkit's org.bukkit.inventory.meta.SkullMeta (not the real API): only what ImprovedHoppers calls.
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/** The meta of a PLAYER_HEAD: whose skin it shows. */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    private UUID ownerId() {
        return owningPlayer != null ? owningPlayer.getUniqueId() : null;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerId(), ((SkullMeta) o).ownerId());
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(ownerId());
    }

    @Override
    public String toString() {
        String base = super.toString();
        if (owningPlayer == null) {
            return base;
        }
        String owner = "owner=" + owningPlayer.getName();
        return base.equals("{}") ? "{" + owner + "}" : base.substring(0, base.length() - 1) + ", " + owner + "}";
    }
}
