/*
 * Builds and drives a 27-slot chest menu for one material's filter on a hopper node. The top 18
 * slots list the node's links for that material, and the bottom row holds buttons to link a chest,
 * toggle smelting, remove the filter and go back. render rebuilds every slot from the node's
 * current state, and onClick calls it again after each change that keeps the menu open. The smelt
 * toggle and filter removal each record an undo and redo pair in ActionHistory and mark the node
 * dirty. All text comes from MessageService, and a missing service or key falls back to empty
 * text.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.history.ActionHistory;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SmeltRegistry;
import net.norvolio.improvedhoppers.util.SmeltUtil;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;
import net.norvolio.improvedhoppers.util.TitleCompat;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class FilterMenu implements InventoryHolder {
    /**
     * Three rows of nine; the first two rows hold links, the last row holds buttons.
     */
    private static final int SIZE = 27;
    /**
     * Slots 0 to 17 show at most 18 links, so a material with more links shows only its first 18
     * here.
     */
    private static final int LINKS_START = 0, LINKS_LEN = 18;
    private static final int BTN_LINK_CHEST = 18;
    private static final int BTN_SMELT_TOGGLE = 19;
    private static final int BTN_REMOVE_FILTER = 25;
    private static final int BTN_BACK = 26;

    private final HopperNode node;
    private final Material material;
    private final MessageService messages;

    private final Inventory inv;

    private FilterMenu(HopperNode node, Material material) {
        this.node = node;
        this.material = material;
        this.messages = ImprovedHoppers.get().getMessageService();
        // The shared message title wins, and the config title is used only when that message is
        // missing or blank.
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        String suffix = messages != null ? messages.get("filter-menu.title", "material", materialName()) : null;
        String title = baseTitle;
        // The material suffix is added after a space only when it has visible text, so a blank
        // suffix leaves the base title alone.
        if (suffix != null && !suffix.trim().isEmpty()) {
            title = baseTitle + " " + suffix;
        }
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    public static void open(Player p, HopperNode node, Material material) {
        FilterMenu m = new FilterMenu(node, material);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override public Inventory getInventory() { return inv; }

    private void render() {
        inv.clear();

        // A material with no filter entry reads as an empty list, so no link icons are drawn.
        List<Link> links = node.getFilters().getOrDefault(material, Collections.emptyList());
        for (int i = 0; i < Math.min(LINKS_LEN, links.size()); i++) {
            inv.setItem(LINKS_START + i, HopperMenu.linkIcon(links.get(i)));
        }

        inv.setItem(BTN_LINK_CHEST, HopperMenu.icon(Material.CHEST,
                message("filter-menu.buttons.link-to-chest.name", "material", materialName()),
                messageList("filter-menu.buttons.link-to-chest.lore", "material", materialName())));

        // Smelt settings are read from config on every render, so a config change shows the next
        // time the menu is drawn.
        boolean smeltEnabled = ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.enabled", true);
        boolean purchaseRequired = ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.purchaseRequired", false);
        double unlockCost = ImprovedHoppers.get().getConfig().getDouble("general.hopper.smelt.unlockCost", 0.0);
        if (smeltEnabled) {
            // When purchase is required and not yet paid, a barrier shows the unlock cost instead
            // of the toggle.
            if (purchaseRequired && !node.isSmeltUnlocked()) {
                inv.setItem(BTN_SMELT_TOGGLE, HopperMenu.icon(Material.BARRIER,
                        message("filter-menu.buttons.smelt-locked.name", "cost", unlockCost, "material", materialName()),
                        messageList("filter-menu.buttons.smelt-locked.lore", "cost", unlockCost, "material", materialName())));
            } else {
                Material result = SmeltRegistry.get().smeltResult(material);
                // A missing smelt result is checked first, so a material that cannot be smelted
                // and also has no links shows the unavailable reason.
                if (result == null || links.isEmpty()) {
                    String reasonKey = result == null
                            ? "filter-menu.lore.smelt-unavailable"
                            : "filter-menu.lore.smelt-no-links";
                    String reason = message(reasonKey, "material", materialName());
                    // A blank reason message gives an icon with no lore rather than one blank lore
                    // line.
                    List<String> lore = reason.trim().isEmpty() ? Collections.emptyList() : Collections.singletonList(reason);
                    inv.setItem(BTN_SMELT_TOGGLE, HopperMenu.icon(Material.BARRIER,
                            message("filter-menu.buttons.smelt-toggle.name", "material", materialName()), lore));
                } else {
                    // The icon shows on if any link smelts, while a click turns all links on
                    // unless all of them already smelt. For example, with one smelting link and
                    // one not, the icon shows on and a click turns both on.
                    boolean anySmelt = links.stream().anyMatch(Link::isSmelt);
                    String toggleKey = anySmelt ? "filter-menu.buttons.smelt-toggle-on" : "filter-menu.buttons.smelt-toggle-off";
                    Material smeltOnIcon = MaterialCompat.blastFurnaceOr(Material.FURNACE);
                    inv.setItem(BTN_SMELT_TOGGLE, HopperMenu.icon(anySmelt ? smeltOnIcon : Material.FURNACE,
                            message(toggleKey + ".name", "material", materialName()),
                            messageList(toggleKey + ".lore", "material", materialName())));
                }
            }
        }

        inv.setItem(BTN_REMOVE_FILTER, HopperMenu.icon(Material.REDSTONE_BLOCK,
                message("filter-menu.buttons.remove-filter.name", "material", materialName()),
                messageList("filter-menu.buttons.remove-filter.lore", "material", materialName())));
        inv.setItem(BTN_BACK, HopperMenu.icon(Material.BARRIER,
                message("filter-menu.buttons.back.name", "material", materialName()),
                messageList("filter-menu.buttons.back.lore", "material", materialName())));

        // This must run last because it fills only slots that are still empty.
        fillEmptyWith(MaterialCompat.coloredPane(DyeColor.BLUE));
    }

    /**
     * Returns empty text when the service is missing or the key resolves to null. With no
     * placeholders the plain lookup is used.
     */
    private String message(String path, Object... placeholders) {
        if (messages == null) return "";
        String value = placeholders != null && placeholders.length != 0
                ? messages.get(path, placeholders)
                : messages.get(path);
        return value != null ? value : "";
    }

    private List<String> messageList(String path, Object... placeholders) {
        if (messages == null) return Collections.emptyList();
        List<String> list = placeholders != null && placeholders.length != 0
                ? messages.getList(path, placeholders)
                : messages.getList(path);
        return list != null ? list : Collections.emptyList();
    }

    private void sendMessage(Player player, String path, Object... placeholders) {
        if (player == null) return;
        // Blank or missing messages are not sent, so a message can be turned off by leaving its
        // text blank.
        String value = message(path, placeholders);
        if (value != null && !value.trim().isEmpty()) {
            player.sendMessage(value);
        }
    }

    private String materialName() {
        // A null material gives an empty name in every placeholder.
        return material != null ? material.name() : "";
    }

    public void onClick(Player p, int slot, boolean right, boolean shift) {
        // Link slots map straight to list indexes. Clicks past the last link land on filler panes
        // and do nothing.
        if (slot >= LINKS_START && slot < LINKS_START + LINKS_LEN) {
            int idx = slot - LINKS_START;
            List<Link> links = node.getFilters().getOrDefault(material, new ArrayList<>());
            if (idx < links.size()) LinkDetailMenu.open(p, node, material, idx);
            return;
        }
        if (slot == BTN_BACK) { HopperMainMenu.open(p, node, material); return; }
        if (slot == BTN_LINK_CHEST) {
            // Starts a storage link session for this material alone, limited by the shared session
            // timeout. The inventory is then closed so the player can click a chest.
            LinkSessions.startStorageLink(p.getUniqueId(), node, Collections.singleton(material), HopperMenu.SESSION_TTL_MS);
            p.closeInventory();
            sendMessage(p, "filter-menu.messages.link-mode", "material", materialName());
            String titleMain = message("filter-menu.titles.link-mode.main", "material", materialName());
            String titleSubtitle = message("filter-menu.titles.link-mode.subtitle", "material", materialName());
            TitleCompat.sendTitle(p, titleMain, titleSubtitle, 10, 40, 10);
            return;
        }
        if (slot == BTN_SMELT_TOGGLE) {
            // Config is checked again at click time because it may have changed since the menu was
            // drawn.
            if (!ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.enabled", true)) return;
            boolean purchaseRequired = ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.purchaseRequired", false);
            if (purchaseRequired && !node.isSmeltUnlocked()) {
                // The menu is redrawn only when the unlock succeeds. On failure it is left as it
                // was.
                if (SmeltUtil.tryUnlock(p, node)) render();
                return;
            }
            Material result = SmeltRegistry.get().smeltResult(material);
            if (result == null) {
                sendMessage(p, "filter-menu.messages.material-unsmeltable", "material", materialName());
            } else {
                List<Link> links = node.getFilters().getOrDefault(material, Collections.emptyList());
                if (links.isEmpty()) {
                    sendMessage(p, "filter-menu.messages.no-links", "material", materialName());
                } else {
                    // If every link already smelts, all are turned off. Otherwise all are turned
                    // on.
                    boolean allSmelt = links.stream().allMatch(Link::isSmelt);
                    // Each link's prior flag is kept so undo restores mixed states exactly, not
                    // just the opposite of the new state.
                    Map<Link, Boolean> before = new HashMap<>();
                    for (Link l : links) {
                        before.put(l, l.isSmelt());
                        l.setSmelt(!allSmelt);
                    }
                    boolean newState = !allSmelt;
                    if (!before.isEmpty()) {
                        // Undo puts back each saved flag. Redo sets every link in the list to the
                        // new state.
                        ActionHistory.get(node).record(
                                () -> before.forEach((l, state) -> l.setSmelt(state)),
                                () -> links.forEach(l -> l.setSmelt(newState))
                        );
                    }
                    String key = newState ? "filter-menu.messages.smelting-enabled" : "filter-menu.messages.smelting-disabled";
                    sendMessage(p, key, "material", materialName());
                    node.markDirty();
                }
            }
            // Redraws after every smelt-toggle outcome, including the error messages, so the
            // button matches the node.
            render();
            return;
        }
        if (slot == BTN_REMOVE_FILTER) {
            // Remove returns null when there was no filter for this material, in which case
            // nothing is recorded or marked dirty.
            List<Link> prev = node.getFilters().remove(material);
            if (prev != null) {
                List<Link> copy = new ArrayList<>(prev);
                // Undo puts back a fresh copy each time so the node never shares a list with the
                // history entry.
                ActionHistory.get(node).record(
                        () -> node.getFilters().put(material, new ArrayList<>(copy)),
                        () -> node.getFilters().remove(material)
                );
                node.markDirty();
            }
            // The wording depends on the configured suction mode, but the removal itself is the
            // same in both modes.
            String key = isBlacklistMode() ? "filter-menu.messages.removed-blacklist" : "filter-menu.messages.removed-filter";
            sendMessage(p, key, "material", materialName());
            // Goes back to the main menu without a material, since this filter no longer exists.
            HopperMainMenu.open(p, node);
            return;
        }
    }
    public void onClose(Player p) { }

    private void fillEmptyWith(ItemStack base) {
        for (int i = 0; i < SIZE; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, HopperMenu.pane(base, " "));
        }
    }

    private boolean isBlacklistMode() {
        // Case-insensitive match, and anything other than BLACKLIST, including a missing key,
        // counts as whitelist mode.
        return "BLACKLIST".equalsIgnoreCase(ImprovedHoppers.get().getConfig()
                .getString("general.hopper.suction.mode", "WHITELIST"));
    }
}
