/*
 * Shows a two-line text hologram above each hopper node through DecentHolograms, which is reached
 * only by reflection so the plugin loads without it. The inner helper looks up four static DHAPI
 * methods once. The manager maps each node to an id built from its world and block coordinates.
 * create must run before update, because update acts only on nodes already in that map. The text
 * comes from configured messages with placeholders, or else from built-in colored defaults.
 * Failures are logged, and a missing class turns the integration off, with nothing in this class
 * turning it back on.
 */
package net.norvolio.improvedhoppers.hologram;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class HologramManager {

    /**
     * Class names are kept as strings and loaded only through Class.forName, so the plugin has no
     * compile-time link to DecentHolograms.
     */
    private static final String DHAPI_CLASS = "eu.decentsoftware.holograms.api.DHAPI";
    private static final String HOLOGRAM_CLASS = "eu.decentsoftware.holograms.api.holograms.Hologram";

    private final ImprovedHoppers plugin;
    /**
     * Maps each node to its hologram id. Only create adds entries and only remove drops them.
     */
    private final Map<HopperNode, String> ids = new HashMap<>();
    private final DecentHologramsHelper helper;
    private final MessageService messages;
    /**
     * Set once in the constructor and cleared only by handleFailure when a class turns out to be
     * missing.
     */
    private boolean enabled;

    public HologramManager(ImprovedHoppers plugin) {
        this.plugin = plugin;
        this.helper = DecentHologramsHelper.create();
        this.messages = plugin.getMessageService();
        // All four must hold: the holograms.enabled setting (true when absent), a plugin
        // registered as DecentHolograms, a helper that could be built, and that helper still
        // active.
        this.enabled = plugin.getConfig().getBoolean("holograms.enabled", true)
                && Bukkit.getPluginManager().getPlugin("DecentHolograms") != null
                && this.helper != null
                && this.helper.isActive();
    }

    public static boolean isHookAvailable() {
        return DecentHologramsHelper.isApiAvailable();
    }

    public boolean isEnabled() {
        // Checks the helper again because handleFailure can disable it after construction.
        return enabled && helper != null && helper.isActive();
    }

    private String id(HopperNode n) {
        Location location = n.getLocation();
        // For example, a block at 10, 64, -3 in a world named world gives ih_world_10_64_-3. The
        // same block always yields the same id, so creating again reuses the id.
        return "ih_" + location.getWorld().getName() + '_' + location.getBlockX() + '_' + location.getBlockY() + '_' + location.getBlockZ();
    }

    public void create(HopperNode n) {
        if (!isEnabled()) return;
        String id = id(n);
        // Cloned so the node's own location is not moved. The offset centres the hologram over the
        // block and raises it one and a half blocks.
        Location loc = n.getLocation().clone().add(0.5, 1.5, 0.5);
        // Stored before the try, so the id stays mapped even if creating the hologram then fails.
        ids.put(n, id);
        try {
            // Removes any hologram already using this id, such as one left by an earlier create
            // for the same block, before making a new one.
            Object existing = helper.getHologram(id);
            if (existing != null) {
                helper.removeHologram(id);
            }
            // Created with two blank lines, which update fills straight away with the resolved
            // text.
            List<String> lines = new ArrayList<>(2);
            lines.add("");
            lines.add("");
            helper.createHologram(id, loc, lines);
            update(n);
        } catch (NoClassDefFoundError | Exception e) {
            handleFailure("Failed to create hologram for node at " + n.getLocation(), e);
        }
    }

    public void update(HopperNode n) {
        if (!isEnabled()) return;
        String id = ids.get(n);
        // Nodes that were never passed to create are ignored.
        if (id == null) return;
        try {
            Object holo = helper.getHologram(id);
            // If the hologram no longer exists, update does nothing and does not recreate it.
            if (holo == null) return;
            String line1 = resolveStatusLine(n);
            String line2 = resolveDetailLine(n);
            List<String> lines = new ArrayList<>(2);
            lines.add(line1 != null ? line1 : "");
            lines.add(line2 != null ? line2 : "");
            helper.setHologramLines(holo, lines);
        } catch (NoClassDefFoundError | Exception e) {
            handleFailure("Failed to update hologram for node at " + n.getLocation(), e);
        }
    }

    private String resolveStatusLine(HopperNode node) {
        // A null status is treated as OFFLINE for both the lookup and the default text.
        HopperNode.HopperStatus status = node.getStatus() != null ? node.getStatus() : HopperNode.HopperStatus.OFFLINE;
        String fallback = defaultStatus(status);
        if (messages != null) {
            Map<String, Object> ph = new HashMap<>();
            ph.put("status", status.name());
            ph.put("status_lower", status.name().toLowerCase(Locale.ROOT));
            String base = "holograms.messages.status.";
            String key = base + status.name();
            String message = null;
            // The lookup order is the status-specific key, for example
            // holograms.messages.status.JAMMED, then holograms.messages.status.default, then the
            // built-in text. A null result from the service also falls through to the built-in
            // text.
            if (messages.contains(key)) {
                message = messages.get(key, ph);
            } else if (messages.contains(base + "default")) {
                message = messages.get(base + "default", ph);
            }
            if (message != null) return message;
        }
        return fallback;
    }

    private String resolveDetailLine(HopperNode node) {
        HopperNode.HopperStatus status = node.getStatus() != null ? node.getStatus() : HopperNode.HopperStatus.OFFLINE;
        String fallback = defaultDetail(node, status);
        if (messages != null) {
            String item = sanitize(node.getLastItem());
            String dest = sanitize(node.getLastDest());
            // These are the placeholders available to detail messages. The item and destination
            // values are already sanitized, so blanks show as a dash.
            Map<String, Object> ph = new HashMap<>();
            ph.put("status", status.name());
            ph.put("status_lower", status.name().toLowerCase(Locale.ROOT));
            ph.put("item", item);
            ph.put("destination", dest);
            ph.put("power", node.getPower());
            ph.put("max_power", node.getMaxPower());
            ph.put("rate", node.getLastRate());
            ph.put("matches", node.getMatches());
            ph.put("total_filters", node.getTotalFilters());
            String base = "holograms.messages.detail.";
            String key = base + status.name();
            String message = null;
            if (messages.contains(key)) {
                message = messages.get(key, ph);
            } else if (messages.contains(base + "default")) {
                message = messages.get(base + "default", ph);
            }
            if (message != null) return message;
        }
        return fallback;
    }

    private String defaultStatus(HopperNode.HopperStatus status) {
        String value;
        // The default branch covers OFFLINE and any status not listed above.
        switch (status) {
            case ACTIVE -> value = "&aACTIVE";
            case IDLE -> value = "&7IDLE";
            case SMELTING -> value = "&3SMELTING";
            case JAMMED -> value = "&4JAMMED";
            case FULL -> value = "&6FULL";
            case NO_POWER -> value = "&cNO POWER";
            default -> value = "&8OFFLINE";
        }
        return Text.color(value);
    }

    private String defaultDetail(HopperNode node, HopperNode.HopperStatus status) {
        // By default IDLE nodes get an empty detail line, although a configured detail message can
        // still supply text.
        if (status == HopperNode.HopperStatus.IDLE) {
            return "";
        }
        String item = sanitize(node.getLastItem());
        String dest = sanitize(node.getLastDest());
        // With item STONE, no destination, power 3 of 5 and rate 12, this builds &7STONE &8→ &b-
        // &8| &7P:&f3&8/&f5 &8| &712/m before Text.color is applied.
        return Text.color("&7" + item + " &8\u2192 &b" + dest + " &8| &7P:&f" + node.getPower() + "&8/&f" + node.getMaxPower() + " &8| &7" + node.getLastRate() + "/m");
    }

    private String sanitize(String value) {
        // Null, empty and whitespace-only values all become a dash.
        return (value == null || value.trim().isEmpty()) ? "-" : value;
    }

    public void remove(HopperNode n) {
        // The id is removed from the map even when the integration is off, so the node never stays
        // mapped after removal.
        String id = ids.remove(n);
        if (!isEnabled() || id == null) return;
        try {
            helper.removeHologram(id);
        } catch (NoClassDefFoundError | Exception e) {
            handleFailure("Failed to remove hologram for node at " + n.getLocation(), e);
        }
    }

    private void handleFailure(String message, Throwable throwable) {
        Throwable root = unwrap(throwable);
        // Appends the root cause's message only when it is not blank.
        String detail = (root != null && root.getMessage() != null && !root.getMessage().trim().isEmpty())
                ? ": " + root.getMessage()
                : "";
        // Only a missing class disables the integration. Other errors are just logged, and the
        // next call tries again.
        if (root instanceof NoClassDefFoundError) {
            if (helper != null) {
                helper.disable();
            }
            boolean wasEnabled = enabled;
            enabled = false;
            // Only the first such failure, while the integration is still on, mentions that it is
            // being disabled.
            if (wasEnabled) {
                plugin.getLogger().warning(message + detail + " (disabling hologram integration)");
            } else {
                plugin.getLogger().warning(message + detail);
            }
        } else {
            plugin.getLogger().warning(message + detail);
        }
    }

    private Throwable unwrap(Throwable throwable) {
        // Unwraps nested InvocationTargetException layers recursively until reaching one with no
        // cause or a different throwable.
        if (throwable instanceof InvocationTargetException ite && ite.getCause() != null) {
            return unwrap(ite.getCause());
        }
        return throwable;
    }

    private static final class DecentHologramsHelper {

        private final Method getHologramMethod;
        private final Method removeHologramMethod;
        private final Method createHologramMethod;
        private final Method setHologramLinesMethod;
        private boolean active;

    private DecentHologramsHelper(Method getHologramMethod,
                                  Method removeHologramMethod,
                                  Method createHologramMethod,
                                  Method setHologramLinesMethod) {
            this.getHologramMethod = getHologramMethod;
            this.removeHologramMethod = removeHologramMethod;
            this.createHologramMethod = createHologramMethod;
            this.setHologramLinesMethod = setHologramLinesMethod;
            // Starts active. Only disable makes it inactive, and each wrapper below then becomes a
            // no-op.
            this.active = true;
        }

        static DecentHologramsHelper create() {
            // Returns null when the API classes are absent. The manager treats a null helper as
            // disabled.
            if (!isApiAvailable()) {
                return null;
            }
            try {
                Class<?> dhapi = Class.forName(DHAPI_CLASS);
                Class<?> hologramClass = Class.forName(HOLOGRAM_CLASS);
                Method get = dhapi.getMethod("getHologram", String.class);
                Method remove = dhapi.getMethod("removeHologram", String.class);
                // The parameter types must match exactly. A missing method throws
                // NoSuchMethodException, which yields a null helper and leaves holograms off.
                Method create = dhapi.getMethod("createHologram", String.class, Location.class, List.class);
                Method set = dhapi.getMethod("setHologramLines", hologramClass, List.class);
                return new DecentHologramsHelper(get, remove, create, set);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                return null;
            } catch (NoClassDefFoundError e) {
                return null;
            }
        }

        static boolean isApiAvailable() {
            try {
                Class.forName(DHAPI_CLASS);
                Class.forName(HOLOGRAM_CLASS);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            } catch (NoClassDefFoundError e) {
                return false;
            }
        }

        boolean isActive() {
            return active;
        }

        Object getHologram(String id) throws Exception {
            // Returns null while inactive, which the manager's callers treat as no hologram.
            if (!active) return null;
            return invoke(getHologramMethod, id);
        }

        void removeHologram(String id) throws Exception {
            if (!active) return;
            invoke(removeHologramMethod, id);
        }

        void createHologram(String id, Location location, List<String> lines) throws Exception {
            if (!active) return;
            invoke(createHologramMethod, id, location, lines);
        }

        void setHologramLines(Object hologram, List<String> lines) throws Exception {
            if (!active || hologram == null) return;
            invoke(setHologramLinesMethod, hologram, lines);
        }

        void disable() {
            active = false;
        }

        private Object invoke(Method method, Object... args) throws Exception {
            try {
                // A null target is passed because the DHAPI methods are static.
                return method.invoke(null, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception ex) {
                    throw ex;
                }
                if (cause instanceof Error err) {
                    throw err;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
