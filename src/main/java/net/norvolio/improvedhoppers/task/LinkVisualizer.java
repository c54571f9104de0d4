/*
 * Each run walks every online player, and for each one every node in the same world within 32
 * blocks that the player may manage. It shows the node's particles, then draws a sphere at the
 * block center. The sphere radius and trail offset are read from config once, at construction.
 */
package net.norvolio.improvedhoppers.task;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.Particles;
import net.norvolio.improvedhoppers.util.VisualizerSessions;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class LinkVisualizer extends BukkitRunnable {
    private final ImprovedHoppers plugin;
    private double phase = 0;
    private final double radius;
    private final double trailOffset;

    public LinkVisualizer(ImprovedHoppers plugin) {
        this.plugin = plugin;
        this.radius = plugin.getConfig().getDouble("gui.hopperParticleRadius", 0.4);
        this.trailOffset = plugin.getConfig().getDouble("gui.hopperParticleTrailOffset", 0.2);
    }

    @Override
    public void run() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean admin = p.hasPermission("improvedhoppers.admin");
            // When a session material is present, each qualifying node shows its filtered
            // particles, even if the node's own particle setting is off.
            Material filter = VisualizerSessions.get(p.getUniqueId());
            for (HopperNode node : plugin.getNodes().values()) {
                if (!node.getLocation().getWorld().equals(p.getWorld())) continue;
                // 32*32 = 1024 squared blocks, which is 32 blocks of straight-line distance.
                if (node.getLocation().distanceSquared(p.getLocation()) > (32 * 32)) continue;
                if (!node.canManage(p.getUniqueId(), admin)) continue;

                if (filter != null) {
                    node.showParticles(p, filter);
                } else if (node.isParticlesEnabled()) {
                    node.showParticles(p);
                }

                // redstone particle sphere around hopper
                Particles.drawHopperSphere(
                    node.getLocation().clone().add(0.5,0.5,0.5), phase, radius, trailOffset
                );
            }
        }
        // Advanced once per run, after all players, so every sphere drawn in the same run shares
        // one phase.
        phase += 0.2; // rotate
    }
}
