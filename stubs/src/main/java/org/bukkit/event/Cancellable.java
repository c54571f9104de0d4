// Stand-in for Bukkit's org.bukkit.event.Cancellable (not the real API): events a listener can
// cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
