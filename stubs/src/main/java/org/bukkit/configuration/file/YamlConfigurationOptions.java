// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfigurationOptions (not the real API):
// only what bStats calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/** Options of a YamlConfiguration: copyDefaults and the header comment written on save. */
public class YamlConfigurationOptions extends ConfigurationOptions {
    private String header;

    YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
