/*
 * Keeps each hopper node's power between 0 and the node's own cap, and changes it only while power
 * is enabled in the plugin. reload reads the default cap and per-tick regeneration from config,
 * trying a second key when the first is absent, and clamps both at 0; the constructor calls it, so
 * the values are set from the start. getLimit derives an owner's cap from permissions, and
 * refreshLimit applies it to that owner's nodes.
 */
package net.norvolio.improvedhoppers.power;

import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class PowerManager {
    private final ImprovedHoppers plugin;
    private int defaultMaxPower;
    private int regenPerTick;

    public PowerManager(ImprovedHoppers p){ this.plugin=p; reload(); }
    public void reload(){
        defaultMaxPower = Math.max(0, plugin.getConfig().getInt("general.hopper.fuelchest.capacity.default", plugin.getConfig().getInt("general.hopper.fuelchest.power.defaultMaxPower",1000)));
        regenPerTick    = Math.max(0, plugin.getConfig().getInt("general.hopper.fuelchest.regenPerTick",    plugin.getConfig().getInt("general.hopper.fuelchest.power.regenPerTick",0)));
    }

    public int getDefaultMaxPower(){ return defaultMaxPower; }

    public int get(HopperNode n){ return n.getPower(); }
    /**
     * Clamps to the node's cap, then to 0; with a cap of 1000, 1500 becomes 1000 and -5 becomes 0.
     */
    public void set(HopperNode n, int value){ n.setPower(Math.max(0, Math.min(value, n.getMaxPower()))); }
    public void add(HopperNode n, int value){ if(plugin.isPowerEnabled() && value > 0) set(n, n.getPower()+value); }
    /**
     * Always true while power is disabled, whatever the cost.
     */
    public boolean canAfford(HopperNode n, int cost){ return !plugin.isPowerEnabled() || n.getPower() >= cost; }
    /**
     * A cost of 0 or less is ignored; a cost above the current power leaves 0, not a negative
     * value.
     */
    public void spend(HopperNode n, int cost){ if(plugin.isPowerEnabled() && cost>0) set(n, n.getPower()-cost); }

    /** Regeneration for the number of 'ticks' elapsed. */
    public void regenerate(HopperNode n, int ticks){
        if(!plugin.isPowerEnabled()) return;
        if(regenPerTick<=0 || ticks<=0) return;
        // With regenPerTick 5 and 20 ticks elapsed, 100 is added, still clamped by set.
        add(n, regenPerTick*ticks);
    }

    /** Per-player limit = the highest of the default and the improvedhoppers.hopper.power.<value> permissions */
    public int getLimit(UUID owner){
        int best = defaultMaxPower;
        // An offline player gives null here, so only the default applies.
        Player p = plugin.getServer().getPlayer(owner);
        if(p != null){
            for(PermissionAttachmentInfo info : p.getEffectivePermissions()){
                String perm = info.getPermission();
                // A permission set to false does not count.
                if(perm.startsWith("improvedhoppers.hopper.power.") && info.getValue()){
                    try{
                        // For improvedhoppers.hopper.power.5000 this parses 5000; a non-numeric
                        // suffix is skipped.
                        int val = Integer.parseInt(perm.substring("improvedhoppers.hopper.power.".length()));
                        if(val > best) best = val;
                    }catch(NumberFormatException ignored){}
                }
            }
        }
        return best;
    }

    /** Recomputes the cap of all the player's hoppers. A cap above the limit is kept. */
    public void refreshLimit(UUID owner){
        int limit = getLimit(owner);
        // Every node in the plugin is scanned, and only this owner's nodes change.
        for(HopperNode n : plugin.getNodes().values()){
            if(!n.isOwner(owner)) continue;
            if(n.getMaxPower() > limit) n.setMaxPower(n.getMaxPower());
            else if(n.getMaxPower() < limit) n.setMaxPower(limit);
        }
    }
}
