// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection (not the real API): only what
// ImprovedHoppers and bStats call. One concrete class plays both the interface and MemorySection.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a configuration tree: values by key in insertion order, where a value may itself be a
 * section. Paths are dotted ("a.b.c"). Reads that find nothing fall back to the root's defaults at
 * the same full path.
 */
public class ConfigurationSection {
    /** Direct children; a nested section is stored as a ConfigurationSection value. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    private final Configuration root;
    private final ConfigurationSection parent;
    private final String fullPath;

    /** For the root: a Configuration is its own root. */
    protected ConfigurationSection() {
        this.root = null;
        this.parent = null;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String name) {
        this.root = parent.root();
        this.parent = parent;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private Configuration root() {
        return parent == null ? (Configuration) this : root;
    }

    // ----- keys and values -----

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        // With copyDefaults the defaults count as present, so their keys come first.
        ConfigurationSection defaults = copiesDefaults() ? getDefaultSection() : null;
        if (defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        collectKeys(keys, this, "", deep);
        return keys;
    }

    private static void collectKeys(Set<String> out, ConfigurationSection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof ConfigurationSection) {
                collectKeys(out, (ConfigurationSection) e.getValue(), key + ".", true);
            }
        }
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection defaults = copiesDefaults() ? getDefaultSection() : null;
        if (defaults != null) {
            values.putAll(defaults.getValues(deep));
        }
        collectValues(values, this, "", deep);
        return values;
    }

    private static void collectValues(Map<String, Object> out, ConfigurationSection section, String prefix,
                                      boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = prefix + e.getKey();
            out.put(key, e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                collectValues(out, (ConfigurationSection) e.getValue(), key + ".", true);
            }
        }
    }

    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isSet(String path) {
        // With copyDefaults a value that only the defaults hold is "set", as it will be saved.
        return copiesDefaults() ? contains(path) : get(path, null) != null;
    }

    // ----- reading and writing -----

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    private Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            Object child = section.map.get(path.substring(start, dot));
            if (!(child instanceof ConfigurationSection)) {
                return def;
            }
            section = (ConfigurationSection) child;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    /** A null value removes the path; a Map or a section becomes a nested section of its own. */
    public void set(String path, Object value) {
        // Unlike Bukkit, an empty path is not rejected but stored under an empty key, and a Map or
        // section value becomes a new nested section, where Bukkit's MemorySection stores the
        // value as given.
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            if (sub == null) {
                if (value == null) {
                    return;
                }
                sub = section.newChild(node);
            }
            section = sub;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection) {
            // The values are taken before the child is replaced, in case it is the same section.
            section.createSection(key, ((ConfigurationSection) value).getValues(false));
        } else if (value instanceof Map) {
            section.createSection(key, (Map<?, ?>) value);
        } else {
            section.map.put(key, value);
        }
    }

    /** Creates an empty section at the path, replacing whatever was there. */
    public ConfigurationSection createSection(String path) {
        // Bukkit rejects an empty path here; this stub makes a child with an empty name.
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            Object child = section.map.get(node);
            section = child instanceof ConfigurationSection
                    ? (ConfigurationSection) child
                    : section.newChild(node);
            start = dot + 1;
        }
        return section.newChild(path.substring(start));
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) {
                section.createSection(key, (Map<?, ?>) e.getValue());
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    private ConfigurationSection newChild(String name) {
        ConfigurationSection child = new ConfigurationSection(this, name);
        map.put(name, child);
        return child;
    }

    // ----- typed getters -----

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** Strings and simple values (numbers, booleans, characters) of the list as text; others are skipped. */
    public List<String> getStringList(String path) {
        // The list at the path, else the defaults' list there.
        Object value = get(path);
        List<String> result = new ArrayList<>();
        if (!(value instanceof List)) {
            return result;
        }
        for (Object o : (List<?>) value) {
            // Any Number counts, so a BigInteger is kept, which Bukkit skips as not a primitive
            // wrapper.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    /**
     * A path that only the defaults hold as a section gets an empty section of its own here,
     * created on the spot.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // ----- defaults -----

    private boolean copiesDefaults() {
        return root().options().copyDefaults();
    }

    private Object getDefault(String path) {
        Configuration defaults = root().getDefaults();
        if (defaults == null) {
            return null;
        }
        String full = fullPath.isEmpty() ? path : path.isEmpty() ? fullPath : fullPath + "." + path;
        return defaults.get(full);
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root().getDefaults();
        if (defaults == null || !defaults.isConfigurationSection(fullPath)) {
            return null;
        }
        return defaults.getConfigurationSection(fullPath);
    }
}
