/*
 * Immutable value that pairs a sanitized lowercase namespace and a trimmed lowercase key with an
 * optional handle object, which adapters attach and read back by type. The factories normalize
 * input, and withHandle produces a copy carrying the handle. Equality and hashing use only
 * namespace and key, so a key with a handle equals the same key without one.
 */
package net.norvolio.improvedhoppers.nms;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * Holder for the information tied to a NamespacedKey.
 * Lets namespace/key pass through the adapters without
 * rebuilding the prefix every time.
 */
public final class PluginKey {

    /**
     * Substituted when the namespace given is null or blank.
     */
    private static final String DEFAULT_NAMESPACE = "improvedhoppers";

    private final String namespace;
    private final String key;
    /**
     * Held as Object and read back only through handle(Class), which yields null on a type
     * mismatch.
     */
    private final Object handle;

    private PluginKey(String namespace, String key, Object handle) {
        this.namespace = namespace;
        this.key = key;
        this.handle = handle;
    }

    /**
     * The namespace is the plugin's name; a null plugin falls through to DEFAULT_NAMESPACE via
     * sanitizeNamespace.
     */
    public static PluginKey of(Plugin plugin, String key) {
        return of(plugin != null ? plugin.getName() : null, key);
    }

    /**
     * Throws IllegalArgumentException for a null or blank key. Otherwise the key is trimmed and
     * lowercased, e.g. " FuelChest " becomes "fuelchest", but unlike the namespace it is not
     * filtered character by character.
     */
    public static PluginKey of(String namespace, String key) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or blank");
        }
        String ns = sanitizeNamespace(namespace);
        String normalizedKey = key.trim().toLowerCase(Locale.ROOT);
        return new PluginKey(ns, normalizedKey, null);
    }

    /**
     * Returns this when the handle is already equal; otherwise returns a new instance with the
     * same namespace and key.
     */
    public PluginKey withHandle(Object handle) {
        if (Objects.equals(this.handle, handle)) {
            return this;
        }
        return new PluginKey(namespace, key, handle);
    }

    /**
     * Null for a null type, no handle, or a handle of another type, e.g. handle(String.class) on a
     * NamespacedKey handle gives null.
     */
    public <T> T handle(Class<T> type) {
        if (type == null || handle == null) {
            return null;
        }
        return type.isInstance(handle) ? type.cast(handle) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public String asString() {
        return namespace + ':' + key;
    }

    public boolean hasHandle() {
        return handle != null;
    }

    /**
     * The handle is deliberately left out, consistent with hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PluginKey)) {
            return false;
        }
        PluginKey pluginKey = (PluginKey) o;
        return namespace.equals(pluginKey.namespace)
                && key.equals(pluginKey.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return asString();
    }

    /**
     * Trims and lowercases, then replaces each character outside a-z, 0-9, '_', '-' and '.' with
     * '_', so "Improved Hoppers" becomes "improved_hoppers".
     */
    private static String sanitizeNamespace(String namespace) {
        if (namespace == null || namespace.trim().isEmpty()) {
            return DEFAULT_NAMESPACE;
        }
        String lower = namespace.trim().toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(lower.length());
        for (char ch : lower.toCharArray()) {
            // Each input character yields exactly one output character, so the sanitized length
            // equals the trimmed length.
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '.') {
                builder.append(ch);
            } else {
                builder.append('_');
            }
        }
        String sanitized = builder.toString();
        return sanitized.isEmpty() ? DEFAULT_NAMESPACE : sanitized;
    }
}
