// Stand-in server part: a player the server knows only by id or name (Bukkit.getOfflinePlayer for
// someone who never joined), as an offline-mode server answers.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class OfflineProfile implements OfflinePlayer {
    private final UUID id;
    private final String name;

    public OfflineProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Null when the server has no name for the id. */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        // Fixed false, even when a player with this id is online; Bukkit's offline player answers
        // true then.
        return false;
    }

    @Override
    public boolean hasPlayedBefore() {
        return false;
    }

    @Override
    public Player getPlayer() {
        return null;
    }
}
