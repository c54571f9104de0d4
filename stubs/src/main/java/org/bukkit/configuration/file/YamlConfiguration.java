// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration (not the real API): only what
// ImprovedHoppers, bStats and the stand-in server call, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration kept as YAML: block style, 2-space indent, maps in the text become sections. */
public class YamlConfiguration extends FileConfiguration {
    // A Yaml instance is not thread-safe, so each configuration has its own.
    private final Yaml yaml;
    private YamlConfigurationOptions options;

    public YamlConfiguration() {
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setAllowUnicode(true);
        dump.setSplitLines(false);
        LoaderOptions load = new LoaderOptions();
        // Data files (hoppers.yml) may grow past SnakeYAML's default 3 MB limit.
        load.setCodePointLimit(Integer.MAX_VALUE);
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        yaml = new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return options;
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> values = plainMap(this);
        if (!values.isEmpty()) {
            out.append(yaml.dump(values));
        }
        return out.toString();
    }

    /** A section as nested plain maps, which SnakeYAML writes as block mappings. */
    private static Map<String, Object> plainMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            out.put(e.getKey(), plain(e.getValue()));
        }
        return out;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection) {
            return plainMap((ConfigurationSection) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(e.getKey(), plain(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) {
                out.add(plain(o));
            }
            return out;
        }
        return value;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        // Comments, and with them the header, are dropped; Bukkit reads the leading comment lines
        // into options().header().
        map.clear();
        if (loaded != null) {
            // set turns every nested map into a section.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) loaded).entrySet()) {
                set(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** A missing file gives an empty configuration; an unreadable one is reported and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
