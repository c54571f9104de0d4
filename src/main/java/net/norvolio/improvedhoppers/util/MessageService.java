/*
 * Serves player-facing text from a messages.yml in the plugin's data folder, falling back key by
 * key to the copy bundled in the plugin jar. reload() must run before lookups return anything,
 * because both configurations start empty; it writes the bundled file out when none exists and
 * then swaps in fresh user and default configurations. String and list lookups check the user file
 * first and the defaults second, substitute %key% placeholders, and pass the result through
 * Text.color.
 */
package net.norvolio.improvedhoppers.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.norvolio.improvedhoppers.ImprovedHoppers;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageService {
    private final ImprovedHoppers plugin;
    private final File messagesFile;

    /**
     * reload() replaces both objects outright. Volatile lets other threads see the new objects,
     * and lookups copy messages into a local before testing and using it.
     */
    private volatile YamlConfiguration messages = new YamlConfiguration();
    private volatile YamlConfiguration defaults = new YamlConfiguration();

    public MessageService(ImprovedHoppers plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");
    }

    /**
     * Synchronized so two reloads cannot interleave. saveResource runs only when the file is
     * missing, and its false argument keeps it from overwriting anything. The user file is loaded
     * before the defaults.
     */
    public synchronized void reload() {
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }

        messages = YamlConfiguration.loadConfiguration(messagesFile);
        defaults = loadDefaults();
    }

    public String get(String path) {
        final String value = resolveString(path);
        if (value == null) {
            return null;
        }
        return Text.color(value);
    }

    /**
     * Placeholders are substituted before colouring, so replacement values also pass through
     * Text.color. Example: "Moved %amount% items" with {amount=5} becomes "Moved 5 items".
     */
    public String get(String path, Map<String, ?> placeholders) {
        final String value = resolveString(path);
        if (value == null) {
            return null;
        }
        final String formatted = applyPlaceholders(value, placeholders);
        return Text.color(formatted);
    }

    /**
     * Arguments alternate key and value, e.g. get("moved", "amount", 5); an odd count throws
     * IllegalArgumentException.
     */
    public String get(String path, Object... placeholders) {
        return get(path, toPlaceholderMap(placeholders));
    }

    /**
     * Never returns null. A missing path gives an immutable empty list; otherwise the result is an
     * unmodifiable coloured copy.
     */
    public List<String> getList(String path) {
        final List<String> list = resolveList(path);
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        return colorizeList(list);
    }

    public List<String> getList(String path, Map<String, ?> placeholders) {
        final List<String> list = resolveList(path);
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> formatted = applyPlaceholders(list, placeholders);
        return colorizeList(formatted);
    }

    public List<String> getList(String path, Object... placeholders) {
        return getList(path, toPlaceholderMap(placeholders));
    }

    /**
     * The file is chosen by presence, not by type. If the user file has the key but it is not a
     * section, the result is null and the defaults are not consulted.
     */
    public ConfigurationSection getSection(String path) {
        final YamlConfiguration current = messages;
        if (current != null && current.contains(path)) {
            return current.getConfigurationSection(path);
        }
        final YamlConfiguration fallback = defaults;
        if (fallback != null && fallback.contains(path)) {
            return fallback.getConfigurationSection(path);
        }
        return null;
    }

    public boolean contains(String path) {
        final YamlConfiguration current = messages;
        if (current != null && current.contains(path)) {
            return true;
        }
        final YamlConfiguration fallback = defaults;
        return fallback != null && fallback.contains(path);
    }

    /**
     * Reads the jar copy as UTF-8. A missing resource or a read error gives an empty
     * configuration, so lookups then rely on the user file alone and reload() still completes.
     */
    private YamlConfiguration loadDefaults() {
        try (InputStream input = plugin.getResource("messages.yml")) {
            if (input == null) {
                return new YamlConfiguration();
            }
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to load default messages.yml: " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * Null or empty paths give null. Unlike resolveList, the fallback is triggered by a null from
     * the user file rather than by contains().
     */
    private String resolveString(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        final YamlConfiguration current = messages;
        String value = current != null ? current.getString(path) : null;
        if (value == null && defaults != null) {
            value = defaults.getString(path);
        }
        return value;
    }

    /**
     * Uses contains() to pick a file, so a key that is present in the user file but holds no list
     * yields getStringList's empty list without falling back.
     */
    private List<String> resolveList(String path) {
        if (path == null || path.isEmpty()) {
            return Collections.emptyList();
        }
        final YamlConfiguration current = messages;
        if (current != null && current.contains(path)) {
            return current.getStringList(path);
        }
        final YamlConfiguration fallback = defaults;
        if (fallback != null && fallback.contains(path)) {
            return fallback.getStringList(path);
        }
        return Collections.emptyList();
    }

    /**
     * Null entries are dropped, so the result can be shorter than the input.
     */
    private List<String> colorizeList(List<String> list) {
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> colored = new ArrayList<>(list.size());
        for (String entry : list) {
            if (entry == null) {
                continue;
            }
            colored.add(Text.color(entry));
        }
        return Collections.unmodifiableList(colored);
    }

    /**
     * Each key is wrapped as %key% and every occurrence is replaced; a null value becomes "".
     * Entries apply in map iteration order, so a value that contains another %key% may be replaced
     * by a later entry.
     */
    private String applyPlaceholders(String value, Map<String, ?> placeholders) {
        if (value == null || placeholders == null || placeholders.isEmpty()) {
            return value;
        }
        String result = value;
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            final String replacement = entry.getValue() == null ? "" : entry.getValue().toString();
            result = result.replace('%' + entry.getKey() + '%', replacement);
        }
        return result;
    }

    /**
     * Returns the input list itself when there is nothing to substitute; otherwise it builds a new
     * list and skips null lines.
     */
    private List<String> applyPlaceholders(List<String> list, Map<String, ?> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) {
            return list;
        }
        final List<String> formatted = new ArrayList<>(list.size());
        for (String line : list) {
            if (line == null) {
                continue;
            }
            formatted.add(applyPlaceholders(line, placeholders));
        }
        return formatted;
    }

    /**
     * Pairs are read two at a time: ("item", "STONE", "count", 3) becomes {item=STONE, count=3}.
     * Keys go through toString, pairs with a null key are skipped, and a repeated key keeps the
     * last value.
     */
    private Map<String, Object> toPlaceholderMap(Object... placeholders) {
        if (placeholders == null || placeholders.length == 0) {
            return Collections.emptyMap();
        }
        if (placeholders.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders must be key/value pairs");
        }
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < placeholders.length; i += 2) {
            final Object key = placeholders[i];
            final Object value = placeholders[i + 1];
            if (key == null) {
                continue;
            }
            map.put(key.toString(), value);
        }
        return map;
    }
}
