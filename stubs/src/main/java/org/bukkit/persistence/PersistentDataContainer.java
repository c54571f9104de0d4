// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer (not the real API): only what ImprovedHoppers calls.
package org.bukkit.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Values stored by key with the primitive type they were written as. Reading a key with another
 * type is refused, as on a server; has(key, type) answers false for it.
 */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        // The stand-in's types are all primitive: the stored form is the value itself.
        values.put(key, type.getPrimitiveType().cast(value));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag of " + key + " is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Copies every entry into {@code other}; with replace false, keys it already has are kept. */
    public void copyTo(PersistentDataContainer other, boolean replace) {
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (replace || !other.values.containsKey(entry.getKey())) {
                other.values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer && values.equals(((PersistentDataContainer) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** The entries as {namespace:key=value, ...}, for the console's inventory listing. */
    @Override
    public String toString() {
        return values.toString();
    }
}
