// Stand-in for Bukkit's org.bukkit.plugin.PluginManager (not the real API; one plain class): loads,
// enables and disables plug-ins, keeps plugin.yml permissions, and dispatches events to the
// @EventHandler methods of registered listeners by priority, honouring ignoreCancelled.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

import standin.StandInPlugin;

public class PluginManager {
    private final Server server;
    private final JavaPluginLoader loader;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    /**
     * Loads a plug-in: from its jar, or with null from the class path (in-process tests). Its
     * commands and permissions from plugin.yml are registered and onLoad is called; enablePlugin
     * then enables it.
     */
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        JavaPlugin plugin = loader.loadPlugin(file);
        synchronized (plugins) {
            plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        }
        for (Permission permission : plugin.getDescription().getPermissions()) {
            addPermission(permission);
        }
        server.registerCommands(plugin);
        plugin.onLoad();
        return plugin;
    }

    /** A plug-in the server presents by name only (Vault, and the optional hooks). */
    public Plugin addStandInPlugin(String name) {
        Plugin plugin = new StandInPlugin(server, name);
        synchronized (plugins) {
            plugins.put(name.toLowerCase(Locale.ROOT), plugin);
        }
        return plugin;
    }

    public Plugin getPlugin(String name) {
        synchronized (plugins) {
            // Names are keyed in lower case, so lookups here ignore case; Bukkit's
            // SimplePluginManager matches the name as given, reading spaces as underscores.
            return plugins.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        // Only JavaPlugin instances are enabled, so the name-only plug-ins from addStandInPlugin
        // are skipped; Bukkit hands any plug-in to its loader.
        if (plugin instanceof JavaPlugin && !plugin.isEnabled()) {
            server.print("[server] Enabling " + plugin.getDescription().getFullName());
            try {
                loader.enablePlugin((JavaPlugin) plugin);
            } catch (Throwable ex) {
                server.print("[server] Error occurred while enabling " + plugin.getDescription().getFullName()
                        + " (Is it up to date?)");
                server.printStackTrace(ex);
                disablePlugin(plugin);
            }
        }
    }

    /** As Bukkit: onDisable, then the plug-in's tasks, services and listeners go. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
            server.print("[server] Disabling " + plugin.getDescription().getFullName());
            try {
                loader.disablePlugin((JavaPlugin) plugin);
            } catch (Throwable ex) {
                server.print("[server] Error occurred while disabling " + plugin.getDescription().getFullName());
                server.printStackTrace(ex);
            }
            server.getScheduler().cancelTasks(plugin);
            server.getServicesManager().unregisterAll(plugin);
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            disablePlugin(all[i]);
        }
    }

    public void addPermission(Permission perm) {
        String key = perm.getName().toLowerCase(Locale.ROOT);
        synchronized (permissions) {
            if (permissions.containsKey(key)) {
                throw new IllegalArgumentException("The permission " + key + " is already defined!");
            }
            permissions.put(key, perm);
        }
    }

    public Permission getPermission(String name) {
        synchronized (permissions) {
            return permissions.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public Set<Permission> getPermissions() {
        synchronized (permissions) {
            return new HashSet<>(permissions.values());
        }
    }

    /** Registers every @EventHandler method of the listener (public, inherited or declared). */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>();
        for (Method m : listener.getClass().getMethods()) {
            methods.add(m);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            methods.add(m);
        }
        List<Method> sorted = new ArrayList<>(methods);
        // The name sort fixes the order in which one listener's handlers of equal priority run;
        // Bukkit collects them in a HashSet with no set order.
        sorted.sort(Comparator.comparing(Method::getName));
        for (Method method : sorted) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, params[0].asSubclass(Event.class),
                    eh.priority(), eh.ignoreCancelled(), plugin));
        }
    }

    /**
     * Calls the handlers whose event type the event is, LOWEST to MONITOR (registration order
     * within a priority). A handler that throws is logged; the others still run.
     */
    public void callEvent(Event event) {
        // No thread check is made: Bukkit throws IllegalStateException when an asynchronous event
        // is called from the main thread, and fires synchronous events while holding the manager's
        // lock.
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.eventClass.isInstance(event)) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(h -> h.priority));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                server.print("[server] Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getDescription().getFullName());
                server.printStackTrace(ex.getCause());
            } catch (IllegalAccessException ex) {
                server.printStackTrace(ex);
            }
        }
    }

    private static final class Handler {
        final Listener listener;
        final Method method;
        final Class<? extends Event> eventClass;
        final EventPriority priority;
        final boolean ignoreCancelled;
        final Plugin plugin;

        Handler(Listener listener, Method method, Class<? extends Event> eventClass, EventPriority priority,
                boolean ignoreCancelled, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.eventClass = eventClass;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
            this.plugin = plugin;
        }
    }
}
