/*
 * Collects one line of text from a player and hands it to a callback, preferring an anvil rename
 * screen and falling back to chat. Pending callbacks and anvil views are kept per player UUID in
 * concurrent maps, since the chat event arrives off the main thread. A click on the result slot
 * passes the rename text, closing the anvil passes null, and a chat line passes the message.
 * Quitting or clearAll drops the callback without calling it, and a new open for the same player
 * replaces the earlier callback.
 */
package net.norvolio.improvedhoppers.gui;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TextPrompt implements Listener {
    private static final Map<UUID, Consumer<String>> CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Gets an entry only on the anvil path; a chat-only prompt has a callback but no view.
     */
    private static final Map<UUID, InventoryView> VIEWS = new ConcurrentHashMap<>();

    public static void open(Player player, String initial, Consumer<String> callback) {
        try {
            // The anvil is opened by reflection on Player.openAnvil(Location, boolean), with no
            // location and force set to true. Any failure in this block, including the method
            // being absent, moves to the chat prompt.
            Method m = Player.class.getMethod("openAnvil", Location.class, boolean.class);
            InventoryView view = (InventoryView) m.invoke(player, null, true);
            AnvilInventory inv = (AnvilInventory) view.getTopInventory();
            ItemStack paper = new ItemStack(Material.PAPER);
            ItemMeta meta = paper.getItemMeta();
            meta.setDisplayName(Text.color(initial == null ? "" : initial));
            paper.setItemMeta(meta);
            inv.setItem(0, paper);
            VIEWS.put(player.getUniqueId(), view);
            CALLBACKS.put(player.getUniqueId(), callback);
        } catch (Throwable t) {
            MessageService messages = ImprovedHoppers.get().getMessageService();
            String prompt = null;
            if (messages != null) {
                prompt = messages.get("prompts.type-in-chat");
            }
            if (prompt == null) {
                prompt = Text.color("&eType your input in chat:");
            }
            // A blank configured prompt sends nothing, but the callback still waits for chat
            // input.
            if (!prompt.trim().isEmpty()) {
                player.sendMessage(prompt);
            }
            CALLBACKS.put(player.getUniqueId(), callback);
        }
    }

    public static void clearAll() {
        CALLBACKS.clear();
        VIEWS.clear();
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        InventoryView view = VIEWS.get(p.getUniqueId());
        // Only clicks in the exact view this prompt opened are handled; other inventories pass
        // through untouched.
        if (view == null || !view.equals(e.getView())) return;
        Consumer<String> cb = CALLBACKS.get(p.getUniqueId());
        if (cb == null) return;
        // Every click in the anvil is cancelled so its items cannot be taken out; only raw slot 2,
        // the result slot, completes the prompt.
        e.setCancelled(true);
        if (e.getRawSlot() != 2) return; // result slot
        // Entries are removed before closeInventory so that the close event it fires finds no view
        // and does not also call the callback with null.
        CALLBACKS.remove(p.getUniqueId());
        VIEWS.remove(p.getUniqueId());
        p.closeInventory();
        AnvilInventory inv = (AnvilInventory) view.getTopInventory();
        String text = inv.getRenameText();
        cb.accept(text);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        InventoryView view = VIEWS.get(e.getPlayer().getUniqueId());
        if (view != null && view.equals(e.getView())) {
            VIEWS.remove(e.getPlayer().getUniqueId());
            Consumer<String> cb = CALLBACKS.remove(e.getPlayer().getUniqueId());
            if (cb != null) cb.accept(null);
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // Removing the callback first means a chat line counts only when a prompt is pending, and
        // any pending anvil view is dropped as well.
        Consumer<String> cb = CALLBACKS.remove(e.getPlayer().getUniqueId());
        if (cb == null) return;
        VIEWS.remove(e.getPlayer().getUniqueId());
        e.setCancelled(true);
        // The callback is run on the main server thread through the scheduler, since this chat
        // event can fire asynchronously.
        Bukkit.getScheduler().runTask(ImprovedHoppers.get(), () -> cb.accept(e.getMessage()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        CALLBACKS.remove(e.getPlayer().getUniqueId());
        VIEWS.remove(e.getPlayer().getUniqueId());
    }
}
