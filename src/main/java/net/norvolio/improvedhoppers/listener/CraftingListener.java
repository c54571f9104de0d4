/*
 * In the craft preview, a hopper result carrying the plugin's marker byte gets a random UUID
 * string stored under the id key, unless it already has a non-blank id. All reads and writes go
 * through the NMS adapter. The method quietly stops if the plugin, item meta, adapter or either
 * key is missing.
 */
package net.norvolio.improvedhoppers.listener;

import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.nms.NmsAdapter;
import net.norvolio.improvedhoppers.nms.PluginKey;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Assigns a unique Improved Hopper identifier to crafted Improved Hoppers that do not have one yet.
 */
public class CraftingListener implements Listener {

    private final ImprovedHoppers plugin;

    public CraftingListener(ImprovedHoppers plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (plugin == null) {
            return;
        }

        ItemStack result = event.getInventory().getResult();
        // Only HOPPER results are considered; anything else is left as the recipe made it.
        if (result == null || result.getType() != Material.HOPPER) {
            return;
        }

        ItemMeta meta = result.getItemMeta();
        if (meta == null) {
            return;
        }

        NmsAdapter adapter = plugin.getNmsAdapter();
        PluginKey hopperKey = plugin.getImprovedHopperKey();
        PluginKey hopperIdKey = plugin.getImprovedHopperIdKey();
        if (adapter == null || hopperKey == null || hopperIdKey == null) {
            return;
        }

        if (!adapter.hasByte(meta, hopperKey)) {
            return; // Not an Improved Hopper
        }

        String currentId = adapter.getString(meta, hopperIdKey);
        // A whitespace-only id counts as missing and is replaced.
        if (currentId != null && !currentId.trim().isEmpty()) {
            return; // Already has a unique identifier assigned
        }

        adapter.setString(meta, hopperIdKey, UUID.randomUUID().toString());
        // Item meta is a copy in Bukkit, so it has to be written back to the stack. The stack is
        // then set as the result again so the preview slot shows the id.
        result.setItemMeta(meta);
        event.getInventory().setResult(result);
    }
}
