/*
 * Advances the smelter of each node in the plugin's node map by one tick per run, with no
 * filtering, so nodes in unloaded chunks are ticked too.
 */
package net.norvolio.improvedhoppers.task;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Ticks the smelter of every hopper node.
 */
public class SmeltTask extends BukkitRunnable {

    private final ImprovedHoppers plugin;

    public SmeltTask(ImprovedHoppers plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (HopperNode node : plugin.getNodes().values()) {
            node.getSmelter().tick();
        }
    }
}
