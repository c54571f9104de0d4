/*
 * Shows, for one hopper node, where FlowSimulator.simulate reports each material would go, as one
 * icon per material sorted by enum name. Icons fill slots upward from 0, skipping the back button
 * at slot 49. The simulation runs once in the constructor, so the results stay fixed while the
 * menu is open. After the icons and the back button are placed, every still-empty slot gets a blue
 * filler pane, and clicking back reopens the main menu for the same node.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.FlowSimulator;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shows where items of each material would go in the network.
 */
public class SimulationResultMenu implements InventoryHolder {

    private static final int SIZE = 54;
    /**
     * Bottom-row center slot that the material loop steps over.
     */
    private static final int BTN_BACK = 49;

    private final HopperNode node;
    private final Inventory inv;
    /**
     * Material-to-destination text filled once from the simulator; render only reads it, so
     * changes show only after the menu is opened again.
     */
    private final Map<Material, String> results;
    private final MessageService messages;

    private SimulationResultMenu(HopperNode node) {
        this.node = node;
        this.messages = ImprovedHoppers.get().getMessageService();
        this.results = FlowSimulator.simulate(node);
        String baseTitle = messages != null
            ? messages.get("shared.gui-title")
            : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig()
                .getString("gui.title", "&9Improved Hoppers"));
        }
        // Unlike the base title, the suffix has no fallback text; when it is missing or blank the
        // title is the base title alone.
        String suffix = messages != null
            ? messages.get("simulation-result-menu.title")
            : null;
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            title += " " + suffix;
        }
        inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    public static void open(Player p, HopperNode node) {
        SimulationResultMenu m = new SimulationResultMenu(node);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override public Inventory getInventory() { return inv; }

    private void render() {
        inv.clear();
        List<Material> mats = new ArrayList<>(results.keySet());
        // Sorting by enum name gives a stable alphabetical order independent of the map's
        // iteration order.
        mats.sort(Comparator.comparing(Enum::name));
        int slot = 0;
        for (Material m : mats) {
            // At most 53 materials fit: slots 0..48 and 50..53. Further materials are not shown.
            if (slot >= SIZE) {
                break;
            }
            // Stepping over 49 here works because slot only ever grows by one, so it reaches 49
            // exactly once.
            if (slot == BTN_BACK) {
                slot++;
            }
            String dest = results.get(m);
            String destination = dest != null ? dest : "";
            String displayName = message(
                "simulation-result-menu.item.name",
                "material", materialName(m),
                "destination", destination);
            // message returns "" rather than null when a value is missing, so this blank check is
            // what triggers the colored material-name fallback.
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = Text.color("&b" + m.name());
            }
            List<String> lore = messageList(
                "simulation-result-menu.item.lore",
                "material", materialName(m),
                "destination", destination);
            // Blank configured lore lines are dropped; if none remain, a single "-> destination"
            // line is used.
            List<String> loreLines = new ArrayList<>();
            if (lore != null && !lore.isEmpty()) {
                for (String line : lore) {
                    if (line != null && !line.trim().isEmpty()) {
                        loreLines.add(line);
                    }
                }
            }
            if (loreLines.isEmpty()) {
                loreLines.add(Text.color("&7-> &f" + destination));
            }
            inv.setItem(slot++, icon(m, displayName, loreLines));
        }

        String backName = message(
            "simulation-result-menu.buttons.back.name");
        if (backName == null || backName.trim().isEmpty()) {
            backName = Text.color("&cBack");
        }
        List<String> backLore = messageList(
            "simulation-result-menu.buttons.back.lore");
        inv.setItem(BTN_BACK, icon(Material.BARRIER, backName, backLore));
        // Runs last so only unused slots receive panes and the back button is not covered.
        fillEmptyWith(MaterialCompat.coloredPane(DyeColor.BLUE));
    }

    public void onClick(Player p, int slot) {
        // Clicks on any other slot are ignored.
        if (slot == BTN_BACK) {
            HopperMainMenu.open(p, node);
        }
    }

    private ItemStack icon(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        // A blank name becomes a single space. If the given lore contains only blank lines,
        // setLore is not called at all; an empty list sets empty lore.
        String displayName = name != null && !name.trim().isEmpty()
            ? name
            : " ";
        im.setDisplayName(displayName);
        if (lore != null && !lore.isEmpty()) {
            List<String> sanitized = new ArrayList<>();
            for (String line : lore) {
                if (line != null && !line.trim().isEmpty()) {
                    sanitized.add(line);
                }
            }
            if (!sanitized.isEmpty()) {
                im.setLore(sanitized);
            }
        } else {
            im.setLore(Collections.emptyList());
        }
        // Hides attribute and enchantment tooltips on every icon this menu builds.
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES,
            ItemFlag.HIDE_ENCHANTS);
        it.setItemMeta(im);
        return it;
    }

    private void fillEmptyWith(ItemStack base) {
        // Each empty slot gets its own clone of the pane, with its name set to a single space.
        for (int i = 0; i < SIZE; i++) {
            if (inv.getItem(i) == null) {
                ItemStack pane = base.clone();
                ItemMeta im = pane.getItemMeta();
                im.setDisplayName(" ");
                pane.setItemMeta(im);
                inv.setItem(i, pane);
            }
        }
    }

    private String message(String path, Object... placeholders) {
        // Returns "" instead of null when there is no message service or no configured value, so
        // callers only need a blank check.
        if (messages == null) {
            return "";
        }
        String value = placeholders != null && placeholders.length != 0
            ? messages.get(path, placeholders)
            : messages.get(path);
        return value != null ? value : "";
    }

    private List<String> messageList(String path, Object... placeholders) {
        // Returns an empty list rather than null, so callers can iterate the result directly.
        if (messages == null) {
            return Collections.emptyList();
        }
        List<String> list = placeholders != null && placeholders.length != 0
            ? messages.getList(path, placeholders)
            : messages.getList(path);
        return list != null ? list : Collections.emptyList();
    }

    private String materialName(Material material) {
        return material != null ? material.name() : "";
    }
}
