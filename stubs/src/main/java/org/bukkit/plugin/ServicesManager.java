// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager (not the real API; one plain class):
// services registered by plug-ins, the highest priority provider answering.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // Highest priority first; equal priorities keep their registration order.
        list.sort((a, b) -> b.getPriority().compareTo(a.getPriority()));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return (RegisteredServiceProvider<T>) list.get(0);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            list.removeIf(r -> r.getPlugin() == plugin);
        }
    }
}
