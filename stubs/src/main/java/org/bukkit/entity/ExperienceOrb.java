// Stand-in for Bukkit's org.bukkit.entity.ExperienceOrb (not the real API): only what ImprovedHoppers calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** An experience orb lying in the world (World.spawn(location, ExperienceOrb.class)). */
public class ExperienceOrb extends Entity {

    private volatile int experience;

    /** Made by World.spawn, which also puts it in the world. */
    public ExperienceOrb(Location location) {
        super(location, UUID.randomUUID());
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int value) {
        this.experience = value;
    }
}
