// Stand-in for Bukkit's org.bukkit.configuration.Configuration (not the real API): only what
// ImprovedHoppers, bStats and the stand-in server call. A plain class doing MemoryConfiguration's work.
package org.bukkit.configuration;

/** The root section of a configuration tree, holding its defaults and options. */
public class Configuration extends ConfigurationSection {
    private Configuration defaults;
    private ConfigurationOptions options;

    public Configuration() {
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new Configuration();
        }
        defaults.set(path, value);
    }

    public void setDefaults(Configuration defaults) {
        // Accepts null, which Bukkit rejects with IllegalArgumentException.
        this.defaults = defaults;
    }

    public Configuration getDefaults() {
        return defaults;
    }

    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions();
        }
        return options;
    }
}
