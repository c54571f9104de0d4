// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile (not the real API): plugin.yml,
// read with SnakeYAML: name, version, main class, commands and permissions.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();
    private final PermissionDefault defaultPerm;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        Map<?, ?> map = (Map<?, ?>) loaded;
        this.name = required(map, "name");
        // Bukkit also turns spaces in an accepted name into underscores before storing it; this
        // stub keeps the name exactly as written.
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        this.version = required(map, "version");
        // Bukkit refuses a main class inside the org.bukkit package; this stub accepts any value.
        this.main = required(map, "main");
        PermissionDefault def = PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        this.defaultPerm = def == null ? Permission.DEFAULT_PERMISSION : def;
        Object cmds = map.get("commands");
        // A commands entry that is not a map is silently skipped here, where Bukkit rejects it as
        // being of the wrong type.
        if (cmds instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) cmds).entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> v : ((Map<?, ?>) e.getValue()).entrySet()) {
                        values.put(String.valueOf(v.getKey()), v.getValue());
                    }
                }
                commands.put(String.valueOf(e.getKey()), values);
            }
        }
        Object perms = map.get("permissions");
        if (perms instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) perms).entrySet()) {
                PermissionDefault value = null;
                if (e.getValue() instanceof Map) {
                    Map<?, ?> p = (Map<?, ?>) e.getValue();
                    if (p.get("default") != null) {
                        value = PermissionDefault.getByName(String.valueOf(p.get("default")));
                        if (value == null) {
                            throw new InvalidDescriptionException("'default' of permission " + e.getKey()
                                    + " is not one of true, false, op, not op");
                        }
                    }
                }
                permissions.add(new Permission(String.valueOf(e.getKey()), value == null ? defaultPerm : value));
            }
        }
    }

    /** For the plug-ins the server presents without a plugin.yml. */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
        this.defaultPerm = Permission.DEFAULT_PERMISSION;
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return String.valueOf(value);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /** Command name to its plugin.yml entries (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public List<Permission> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }
}
