package net.norvolio.improvedhoppers.listener;

import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import org.bukkit.Bukkit;

/**
 * Recomputes a player's power limit whenever LuckPerms recalculates their permissions, so a
 * granted improvedhoppers.hopper.power.&lt;n&gt; applies without rejoining.
 */
public class LuckPermsPermissionListener {
    private final ImprovedHoppers plugin;

    /**
     * Constructing this is enough to register it; no further call is needed.
     */
    public LuckPermsPermissionListener(ImprovedHoppers plugin, LuckPerms lp) {
        this.plugin = plugin;
        // The plug-in keeps no reference to this object, so it subscribes itself; bound to the
        // plug-in, LuckPerms drops the subscription when the plug-in is disabled.
        lp.getEventBus().subscribe(plugin, UserDataRecalculateEvent.class, this::onRecalculate);
    }

    private void onRecalculate(UserDataRecalculateEvent event) {
        // Only the UUID is carried into the main-thread task, not the event or its user.
        UUID uuid = event.getUser().getUniqueId();
        // LuckPerms fires this off the main thread, while the nodes are only touched on it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // An offline player's limit is refreshed when they join (PlayerJoinListener).
            if (Bukkit.getPlayer(uuid) == null) return;
            // For example, granting improvedhoppers.hopper.power.5000 raises the player's node
            // capacity to 5000 here, without a rejoin.
            plugin.getPowerManager().refreshLimit(uuid);
        });
    }
}
