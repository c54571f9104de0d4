/*
 * Stores plugin keys on item metadata by putting tag objects straight into CraftMetaItem's
 * unhandledTags map. The CraftBukkit and net.minecraft.server classes are located through the
 * versioned package of the running server's class. One static MetadataAccessor is built when the
 * class loads and is shared by every instance. Each public method first asks whether the accessor
 * can handle the meta, and delegates to the 1.11 parent when it cannot or when the operation logs
 * a failure. After the first logged failure the accessor stays disabled, so every later call goes
 * straight to the parent.
 */
package net.norvolio.improvedhoppers.nms;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stores plugin keys in CraftMetaItem's unhandled tags via reflection,
 * falling back to the 1.11 adapter when that is not available.
 */
public class NmsAdapter_1_10 extends NmsAdapter_1_11 {
    /**
     * Built once at class load; any setup problem is kept as a failure message rather than thrown.
     */
    private static final MetadataAccessor METADATA = MetadataAccessor.create();

    @Override
    public String describe() {
        return "1.10";
    }

    @Override
    public void setByte(ItemMeta meta, PluginKey key, byte value) {
        if (!METADATA.usable(meta)) {
            super.setByte(meta, key, value);
            return;
        }
        // usable has just checked that no failure was logged before this call, so hasFailure is
        // true here only if this call logged one. A plain false, such as from a null key, is not
        // retried on the parent.
        if (!METADATA.setByte(meta, key, value) && METADATA.hasFailure()) {
            super.setByte(meta, key, value);
        }
    }

    @Override
    public boolean hasByte(ItemMeta meta, PluginKey key) {
        if (!METADATA.usable(meta)) {
            return super.hasByte(meta, key);
        }
        // The bridge's answer is kept unless the read itself just logged a failure, in which case
        // the parent answers instead.
        boolean result = METADATA.hasByte(meta, key);
        if (METADATA.hasFailure()) {
            return super.hasByte(meta, key);
        }
        return result;
    }

    @Override
    public void setString(ItemMeta meta, PluginKey key, String value) {
        if (!METADATA.usable(meta)) {
            super.setString(meta, key, value);
            return;
        }
        if (!METADATA.setString(meta, key, value) && METADATA.hasFailure()) {
            super.setString(meta, key, value);
        }
    }

    @Override
    public String getString(ItemMeta meta, PluginKey key) {
        if (!METADATA.usable(meta)) {
            return super.getString(meta, key);
        }
        String result = METADATA.getString(meta, key);
        // A failure logged during this read, including one after the getter has still returned a
        // value, makes the parent's answer win.
        if (METADATA.hasFailure()) {
            return super.getString(meta, key);
        }
        return result;
    }

    @Override
    public void remove(ItemMeta meta, PluginKey key) {
        if (!METADATA.usable(meta)) {
            super.remove(meta, key);
            return;
        }
        // Removal can only fail through reading the map, so a false result usually just means the
        // key was absent.
        if (!METADATA.remove(meta, key) && METADATA.hasFailure()) {
            super.remove(meta, key);
        }
    }

    /**
     * The CraftMetaItem class, the unhandledTags field and both tag classes and constructors are
     * either all set or all null, with failureMessage giving the reason. The string field and
     * getter are optional. failureLogged is the single switch that disables the accessor.
     */
    private static final class MetadataAccessor {
        private static final Logger LOGGER = Logger.getLogger("ImprovedHoppers");

        private final Class<?> craftMetaItemClass;
        private final Field unhandledTagsField;
        private final Constructor<?> nbtTagByteConstructor;
        private final Constructor<?> nbtTagStringConstructor;
        private final Class<?> nbtTagByteClass;
        private final Class<?> nbtTagStringClass;
        private final Field nbtTagStringValueField;
        private final Method nbtTagStringGetter;
        private final String failureMessage;
        private final AtomicBoolean failureLogged = new AtomicBoolean();

        private MetadataAccessor(Class<?> craftMetaItemClass,
                Field unhandledTagsField,
                Constructor<?> nbtTagByteConstructor,
                Constructor<?> nbtTagStringConstructor,
                Class<?> nbtTagByteClass,
                Class<?> nbtTagStringClass,
                Field nbtTagStringValueField,
                Method nbtTagStringGetter,
                String failureMessage) {
            this.craftMetaItemClass = craftMetaItemClass;
            this.unhandledTagsField = unhandledTagsField;
            this.nbtTagByteConstructor = nbtTagByteConstructor;
            this.nbtTagStringConstructor = nbtTagStringConstructor;
            this.nbtTagByteClass = nbtTagByteClass;
            this.nbtTagStringClass = nbtTagStringClass;
            this.nbtTagStringValueField = nbtTagStringValueField;
            this.nbtTagStringGetter = nbtTagStringGetter;
            this.failureMessage = failureMessage;
        }

        /**
         * The token taken after the CraftBukkit prefix is reused for both the CraftMetaItem
         * package and net.minecraft.server.<token>. A server class outside the prefix, or directly
         * under it with no further dot, yields a disabled accessor with a message.
         */
        static MetadataAccessor create() {
            String serverClass;
            try {
                serverClass = Bukkit.getServer().getClass().getName();
            } catch (Throwable ex) {
                return new MetadataAccessor(null, null, null, null, null, null, null, null,
                        "Unable to inspect CraftBukkit server: " + ex.getMessage());
            }
            String prefix = "org.bukkit.craftbukkit.";
            int idx = serverClass.indexOf(prefix);
            if (idx < 0) {
                return new MetadataAccessor(null, null, null, null, null, null, null, null,
                        "Unknown CraftBukkit server class: " + serverClass);
            }
            // The versioned package segment follows the CraftBukkit prefix
            int start = idx + prefix.length();
            int end = serverClass.indexOf('.', start);
            if (end < 0) {
                return new MetadataAccessor(null, null, null, null, null, null, null, null,
                        "Unable to determine CraftBukkit package from " + serverClass);
            }
            String packageToken = serverClass.substring(start, end);
            try {
                String craftMetaName = prefix + packageToken + ".inventory.CraftMetaItem";
                Class<?> craftMetaItemClass = Class.forName(craftMetaName);
                // getDeclaredField finds the field whatever its access, and setAccessible lets
                // ensureMap read and replace the map.
                Field unhandledTagsField = craftMetaItemClass.getDeclaredField("unhandledTags");
                unhandledTagsField.setAccessible(true);
                String nmsPackage = "net.minecraft.server." + packageToken;
                Class<?> nbtTagByteClass = Class.forName(nmsPackage + ".NBTTagByte");
                Constructor<?> nbtTagByteConstructor = nbtTagByteClass.getConstructor(byte.class);
                Class<?> nbtTagStringClass = Class.forName(nmsPackage + ".NBTTagString");
                Constructor<?> nbtTagStringConstructor = nbtTagStringClass.getConstructor(String.class);
                // The first declared String field is taken as the tag's value. If there is none it
                // stays null, and getString uses the getter instead.
                Field stringValueField = findField(nbtTagStringClass, String.class);
                if (stringValueField != null) {
                    stringValueField.setAccessible(true);
                }
                Method stringGetter = findStringGetter(nbtTagStringClass);
                if (stringGetter != null) {
                    stringGetter.setAccessible(true);
                }
                return new MetadataAccessor(craftMetaItemClass, unhandledTagsField, nbtTagByteConstructor,
                        nbtTagStringConstructor, nbtTagByteClass, nbtTagStringClass, stringValueField, stringGetter, null);
            } catch (ReflectiveOperationException ex) {
                return new MetadataAccessor(null, null, null, null, null, null, null, null,
                        "Failed to initialize legacy metadata bridge: " + ex.getMessage());
            }
        }

        /**
         * getDeclaredFields has no guaranteed order, so with several fields of the type, the one
         * returned is whichever comes first.
         */
        private static Field findField(Class<?> type, Class<?> fieldType) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == fieldType) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Accepts the first declared no-argument method returning String other than toString.
         */
        private static Method findStringGetter(Class<?> type) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == String.class
                        && method.getDeclaringClass() != Object.class && !"toString".equals(method.getName())) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Installs a tag map when the meta has none. A refused meta or a null key returns false
         * without logging. map.put replaces any earlier tag stored under key.asString().
         */
        boolean setByte(ItemMeta meta, PluginKey key, byte value) {
            Map<String, Object> map = ensureMap(meta, true);
            if (map == null || key == null || nbtTagByteConstructor == null) {
                if (map == null && hasFailure()) {
                    return false;
                }
                if (nbtTagByteConstructor == null) {
                    logFailure("NBTTagByte constructor unavailable.");
                }
                return false;
            }
            try {
                Object tag = nbtTagByteConstructor.newInstance(value);
                map.put(key.asString(), tag);
                return true;
            } catch (ReflectiveOperationException ex) {
                logFailure("Failed to create NBTTagByte: " + ex.getMessage());
                return false;
            }
        }

        /**
         * Reads without creating a map, so a meta with no tags gives false and stays unchanged.
         * True only when an NBTTagByte sits under the key; a string tag under the same key reads
         * as false.
         */
        boolean hasByte(ItemMeta meta, PluginKey key) {
            Map<String, Object> map = ensureMap(meta, false);
            if (map == null || key == null || nbtTagByteClass == null) {
                if (map == null && hasFailure()) {
                    return false;
                }
                if (map != null && nbtTagByteClass == null) {
                    logFailure("NBTTagByte class unavailable.");
                }
                return false;
            }
            Object existing = map.get(key.asString());
            return nbtTagByteClass.isInstance(existing);
        }

        /**
         * A null value is treated as removal and returns whether something was removed.
         */
        boolean setString(ItemMeta meta, PluginKey key, String value) {
            if (value == null) {
                return remove(meta, key);
            }
            Map<String, Object> map = ensureMap(meta, true);
            if (map == null || key == null || nbtTagStringConstructor == null) {
                if (map == null && hasFailure()) {
                    return false;
                }
                if (nbtTagStringConstructor == null) {
                    logFailure("NBTTagString constructor unavailable.");
                }
                return false;
            }
            try {
                Object tag = nbtTagStringConstructor.newInstance(value);
                map.put(key.asString(), tag);
                return true;
            } catch (ReflectiveOperationException ex) {
                logFailure("Failed to create NBTTagString: " + ex.getMessage());
                return false;
            }
        }

        /**
         * Returns null when the map, the key or a string tag under that key is absent, or when the
         * stored value is not a String.
         */
        String getString(ItemMeta meta, PluginKey key) {
            Map<String, Object> map = ensureMap(meta, false);
            if (map == null || key == null || nbtTagStringClass == null) {
                if (map == null && hasFailure()) {
                    return null;
                }
                if (map != null && nbtTagStringClass == null) {
                    logFailure("NBTTagString class unavailable.");
                }
                return null;
            }
            Object existing = map.get(key.asString());
            if (!nbtTagStringClass.isInstance(existing)) {
                return null;
            }
            // Prefer the backing field, then fall back to the getter
            if (nbtTagStringValueField != null) {
                try {
                    Object value = nbtTagStringValueField.get(existing);
                    return value instanceof String ? (String) value : null;
                } catch (IllegalAccessException ex) {
                    // This read still goes on to the getter, but the failure now logged disables
                    // the accessor for later calls.
                    logFailure("Failed to read NBTTagString data: " + ex.getMessage());
                }
            }
            if (nbtTagStringGetter != null) {
                try {
                    Object value = nbtTagStringGetter.invoke(existing);
                    return value instanceof String ? (String) value : null;
                } catch (ReflectiveOperationException ex) {
                    logFailure("Failed to invoke NBTTagString getter: " + ex.getMessage());
                    return null;
                }
            }
            return null;
        }

        /**
         * Returns true only when a value was stored under the key; a missing map is never created.
         */
        boolean remove(ItemMeta meta, PluginKey key) {
            Map<String, Object> map = ensureMap(meta, false);
            if (map == null || key == null) {
                if (map == null && hasFailure()) {
                    return false;
                }
                return false;
            }
            return map.remove(key.asString()) != null;
        }

        boolean usable(ItemMeta meta) {
            return isUsable(meta);
        }

        private boolean isUsable(ItemMeta meta) {
            if (hasFailure()) {
                return false;
            }
            // A null meta is only refused; missing classes log the failure message and disable the
            // bridge for every later call.
            if (meta == null) {
                return false;
            }
            if (craftMetaItemClass == null || unhandledTagsField == null) {
                logFailure(failureMessage != null ? failureMessage : "CraftMetaItem legacy metadata unavailable on this server.");
                return false;
            }
            // A meta of another class is refused without logging, so the parent handles it and the
            // bridge stays on.
            if (!craftMetaItemClass.isInstance(meta)) {
                return false;
            }
            return true;
        }

        boolean hasFailure() {
            return failureLogged.get();
        }

        /**
         * With create false, a missing map gives null and the meta is left as it was. With create
         * true, a new HashMap is installed on the meta first.
         */
        private Map<String, Object> ensureMap(ItemMeta meta, boolean create) {
            if (!isUsable(meta)) {
                return null;
            }
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) unhandledTagsField.get(meta);
                if (map == null && create) {
                    map = new HashMap<>();
                    unhandledTagsField.set(meta, map);
                }
                return map;
            } catch (IllegalAccessException ex) {
                logFailure("Failed to access CraftMetaItem unhandled tags: " + ex.getMessage());
                return null;
            }
        }

        private void logFailure(String detail) {
            // A null or blank detail is replaced by the default message.
            if (detail == null || detail.trim().isEmpty()) {
                detail = "CraftMetaItem legacy metadata unavailable on this server.";
            }
            // Only the first failure is logged; it also disables the bridge
            if (failureLogged.compareAndSet(false, true)) {
                LOGGER.warning("[ImprovedHoppers] " + detail);
            }
        }
    }
}
