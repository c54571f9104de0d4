// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationOptions (not the real API): only what
// ImprovedHoppers and bStats call.
package org.bukkit.configuration;

/** Options of a configuration; copyDefaults makes the defaults count as present and be saved. */
public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
