/*
 * Brings the plugin's live configuration in line with the config.yml bundled in the jar, and saves
 * it only when something changed. update reads the log level and moves the renamed keys listed in
 * MIGRATIONS. merge then adds keys that only the defaults have and deletes keys they lack, after
 * which configVersion is copied over. Each change is collected in a list and logged before the
 * single save.
 */
package net.norvolio.improvedhoppers.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigUpdater {

    private final JavaPlugin plugin;
    /**
     * Resolved once at class load; it stays null when ConfigurationSection has no contains(String,
     * boolean), and containsExplicit then falls back to its plain checks.
     */
    private static final Method CONTAINS_WITH_IGNORE_DEFAULT = resolveContainsWithIgnoreDefault();

    /**
     * Maps an old dotted path to its new path. This runs before merge, because merge would
     * otherwise delete the old key and fill the new one from the defaults, losing the user's
     * value.
     */
    private static final Map<String, String> MIGRATIONS = Collections.singletonMap(
            "general.fuelchest",
            "general.hopper.fuelchest"
    );

    public ConfigUpdater(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private static Method resolveContainsWithIgnoreDefault() {
        try {
            return ConfigurationSection.class.getMethod("contains", String.class, boolean.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    public void update() {
        FileConfiguration cfg = plugin.getConfig();
        Level level = parseLevel(cfg.getString("config.update.logLevel", "WARN"));
        Logger logger = plugin.getLogger();
        logger.setLevel(level);
        YamlConfiguration def = loadDefaultConfig();
        if (def == null) {
            log(logger, level, "Default config not found; skipping update");
            return;
        }

        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> migrated = new ArrayList<>();

        for (Map.Entry<String, String> entry : MIGRATIONS.entrySet()) {
            String oldPath = entry.getKey();
            String newPath = entry.getValue();
            // A key is moved only when the old path exists and the new path has no value of its
            // own, so a value already set at the new path is kept.
            if (!cfg.contains(oldPath) || containsExplicit(cfg, newPath)) continue;
            if (cfg.isConfigurationSection(oldPath)) {
                ConfigurationSection section = cfg.getConfigurationSection(oldPath);
                if (section != null) {
                    // getValues(true) returns the nested values as a deep map, so the whole
                    // subtree is copied under the new path.
                    cfg.createSection(newPath, section.getValues(true));
                }
            } else {
                cfg.set(newPath, cfg.get(oldPath));
            }
            cfg.set(oldPath, null);
            migrated.add(oldPath + " -> " + newPath);
        }

        merge(def, cfg, "", added, removed);

        // Versions are compared as plain strings, with "0" when absent; any difference, higher or
        // lower, is overwritten with the bundled value.
        String current = cfg.getString("configVersion", "0");
        String latest = def.getString("configVersion", "0");
        boolean versionChanged = false;
        if (!current.equals(latest)) {
            log(logger, level, "Config version mismatch: " + current + " -> " + latest);
            cfg.set("configVersion", latest);
            versionChanged = true;
        }

        for (String a : added) {
            log(logger, level, "Added config key: " + a);
        }
        for (String r : removed) {
            log(logger, level, "Removed config key: " + r);
        }
        for (String m : migrated) {
            log(logger, level, "Migrated config key: " + m);
        }

        // Writing only on change leaves an up-to-date file untouched on disk.
        if (versionChanged || !added.isEmpty() || !removed.isEmpty() || !migrated.isEmpty()) {
            plugin.saveConfig();
            log(logger, level, "Configuration file saved");
        } else {
            log(logger, level, "Configuration already up to date");
        }
    }

    /**
     * Each message is logged at the same level the logger was set to in update, so the logger's
     * own level never filters it out.
     */
    private void log(Logger logger, Level level, String msg) {
        if (level == Level.FINE) {
            logger.fine(msg);
        } else if (level == Level.INFO) {
            logger.info(msg);
        } else {
            logger.warning(msg);
        }
    }

    private Level parseLevel(String val) {
        String s = val == null ? "WARN" : val.trim().toUpperCase(Locale.ROOT);
        switch (s) {
            case "INFO":
                return Level.INFO;
            case "DEBUG":
                return Level.FINE;
            case "WARN":
            default:
                return Level.WARNING;
        }
    }

    private YamlConfiguration loadDefaultConfig() {
        // Any failure while reading the bundled resource returns null, just as a missing resource
        // does, and update then skips the run.
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in != null) {
                return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Plain contains also counts values that come from the section's defaults, so the reflective
     * call with ignoreDefault true is tried first. The fallbacks are used when that method is
     * missing or the call fails.
     */
    private boolean containsExplicit(ConfigurationSection section, String key) {
        if (CONTAINS_WITH_IGNORE_DEFAULT != null) {
            try {
                return (Boolean) CONTAINS_WITH_IGNORE_DEFAULT.invoke(section, key, Boolean.TRUE);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (section.contains(key)) {
            return true;
        }
        if (section.isConfigurationSection(key)) {
            return true;
        }
        return section.getKeys(false).contains(key);
    }

    private void merge(ConfigurationSection def, ConfigurationSection cfg, String path,
                       List<String> added, List<String> removed) {
        // Example: def {a:1, b:{c:2}} against cfg {a:5, x:3}. This pass adds b and b.c and keeps a
        // at 5, and the second pass removes x.
        for (String key : def.getKeys(false)) {
            String full = path.isEmpty() ? key : path + "." + key;
            if (!containsExplicit(cfg, key)) {
                if (def.isConfigurationSection(key)) {
                    // A missing section is created empty and then filled by recursion, so each
                    // nested leaf is reported with its full dotted path.
                    cfg.createSection(key);
                    added.add(full);
                    merge(def.getConfigurationSection(key),
                            cfg.getConfigurationSection(key),
                            full,
                            added,
                            removed);
                } else {
                    cfg.set(key, def.get(key));
                    added.add(full);
                }
            } else if (def.isConfigurationSection(key) && cfg.isConfigurationSection(key)) {
                merge(def.getConfigurationSection(key),
                        cfg.getConfigurationSection(key),
                        full,
                        added,
                        removed);
            }
        }

        // Runs after the additions, so only keys at this level that the defaults lack are deleted.
        for (String key : cfg.getKeys(false)) {
            if (!def.contains(key)) {
                cfg.set(key, null);
                removed.add(path.isEmpty() ? key : path + "." + key);
            }
        }
    }
}
