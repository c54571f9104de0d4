// Stand-in for Bukkit's org.bukkit.plugin.RegisteredServiceProvider (not the real API): one
// registered provider of a service (the Vault economy).
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * The service argument is dropped, unlike Bukkit, which keeps it for getService.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
