/*
 * Captures one typed chat line per player and hands it to a callback. prompt stores the callback
 * and schedules a removal 30 seconds later. The chat handler takes the callback, cancels the
 * timeout, keeps the line out of public chat and runs the callback on the main thread, passing
 * null if the player typed "cancel" in any letter case. Quitting and clearAll drop pending
 * prompts.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/** Chat prompt for capturing typed input. */
public class ChatPrompt implements Listener {
  private static final Map<UUID, Consumer<String>> CALLBACKS = new ConcurrentHashMap<>();
  private static final Map<UUID, BukkitTask> TIMEOUTS = new ConcurrentHashMap<>();
  /**
   * 20 ticks per second times 30 is 600 ticks.
   */
  private static final long TIMEOUT_TICKS = 20L * 30L; // ~30s

  public static void prompt(Player player, String message, Consumer<String> callback) {
    // A still pending timeout of an earlier prompt must not drop this one
    BukkitTask previous = TIMEOUTS.remove(player.getUniqueId());
    if (previous != null) {
      previous.cancel();
    }
    // A new prompt replaces any callback still waiting for this player.
    CALLBACKS.put(player.getUniqueId(), callback);
    if (message != null && !message.trim().isEmpty()) {
      player.sendMessage(Text.color(message));
    }
    BukkitTask task = Bukkit.getScheduler().runTaskLater(ImprovedHoppers.get(), () -> {
      CALLBACKS.remove(player.getUniqueId());
      TIMEOUTS.remove(player.getUniqueId());
    }, TIMEOUT_TICKS);
    TIMEOUTS.put(player.getUniqueId(), task);
  }

  public static void clearAll(){
    for (BukkitTask task : TIMEOUTS.values()) {
      task.cancel();
    }
    CALLBACKS.clear();
    TIMEOUTS.clear();
  }

  @EventHandler
  public void onChat(AsyncPlayerChatEvent e) {
    // remove both fetches and clears the entry, so a callback runs at most once.
    Consumer<String> cb = CALLBACKS.remove(e.getPlayer().getUniqueId());
    if (cb == null) return;
    BukkitTask task = TIMEOUTS.remove(e.getPlayer().getUniqueId());
    if (task != null) {
      task.cancel();
    }
    e.setCancelled(true);
    final String msg = e.getMessage();
    // The chat event can fire off the main thread, so the callback is moved onto it.
    Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> {
      if (msg.equalsIgnoreCase("cancel")) cb.accept(null); else cb.accept(msg);
    });
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    CALLBACKS.remove(e.getPlayer().getUniqueId());
    BukkitTask task = TIMEOUTS.remove(e.getPlayer().getUniqueId());
    if (task != null) {
      task.cancel();
    }
  }
}
