package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu;
import net.norvolio.improvedhoppers.history.ActionHistory;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.TitleCompat;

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
 * Filter browser of one hopper node: slots 0-44 list its filters (or, while the player has a
 * search text, every item material whose name contains it), the bottom row holds the actions. The
 * static icon helpers are shared by the other menus of the node.
 */
public class HopperMenu implements InventoryHolder {
    /**
     * Six rows of nine: slots 0-44 list entries, and the bottom row, 45-53, holds the buttons
     * below.
     */
    private static final int SIZE = 54;
    /**
     * The first five rows. The page count is the entry count divided by 45, rounded up: 90 entries
     * make 2 pages, 91 make 3.
     */
    private static final int PAGE_SIZE = 45;
    private static final int BTN_BACK = 45;
    private static final int BTN_PREV = 46;
    private static final int BTN_SEARCH = 47;
    private static final int BTN_LINK = 48;
    private static final int BTN_COPY = 49;
    private static final int BTN_STATS = 50;
    private static final int BTN_SIMULATION = 51;
    private static final int BTN_HISTORY = 52;
    private static final int BTN_NEXT = 53;
    /** Same session length as FilterMenu's link button. */
    static final long SESSION_TTL_MS = 45_000L;

    private final HopperNode node;
    private final Player viewer;
    private final Inventory inv;
    /** Kept in click order, so a multi-material link session reopens focused on the first pick. */
    private final Set<Material> selected = new LinkedHashSet<>();
    /** The materials of the last render, in slot order, so a click maps back to what was shown. */
    private final List<Material> shown = new ArrayList<>();
    /**
     * Zero-based; render() clamps it to 0..pages-1.
     */
    private int page;
    private int pages = 1;

    private HopperMenu(Player viewer, HopperNode node, Material focus) {
        this.node = node;
        this.viewer = viewer;
        this.inv = Bukkit.createInventory(this, SIZE, ConfigSectionMenu.formatTitle(
                ImprovedHoppers.get().getMessageService(), message("filter-browser-menu.title")));
        // The focus only picks the starting page; an entry not listed leaves the first page.
        int index = focus != null ? entries().indexOf(focus) : -1;
        // Entry index 50 lands on page 1, the second page, since 50 / 45 = 1.
        this.page = index >= 0 ? index / PAGE_SIZE : 0;
        render();
    }

    public static void open(Player p, HopperNode node, Material focus) {
        HopperMenu m = new HopperMenu(p, node, focus);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override
    public Inventory getInventory() { return inv; }

    /**
     * The node's filters sorted by name; with a search text, every item material whose name
     * contains it (spaces read as underscores), filters or not, so new ones can be picked.
     */
    private List<Material> entries() {
        // The search text is kept per player outside this menu, so it outlives the menu and
        // applies to every browser that player opens.
        String query = FilterSearchSessions.get(viewer.getUniqueId());
        List<Material> list = new ArrayList<>();
        if (query == null) {
            list.addAll(node.getFilters().keySet());
        } else {
            // "  Diamond Ore " becomes "diamond_ore", which also matches DEEPSLATE_DIAMOND_ORE. A
            // query that trims to nothing is contained in every name, so every item is listed.
            String needle = query.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            for (Material m : Material.values()) {
                // Legacy constants duplicate the modern ones on 1.13+ servers.
                if (m == Material.AIR || m.name().startsWith("LEGACY_") || !isItem(m)) continue;
                if (m.name().toLowerCase(Locale.ROOT).contains(needle)) list.add(m);
            }
        }
        // Sorting keeps the order stable between renders, and the slot-to-entry mapping through
        // shown relies on that.
        list.sort(Comparator.comparing(Enum::name));
        return list;
    }

    private void render() {
        inv.clear();
        shown.clear();
        List<Material> entries = entries();
        // An empty list still counts as one page, so page clamps to 0 rather than -1.
        pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The list can shrink between renders (undo, a search), so the page is kept in range.
        page = Math.max(0, Math.min(page, pages - 1));
        // Page 2 starts at entry 90. On a partly filled page the loop bound stops at the end of
        // the list.
        int from = page * PAGE_SIZE;
        for (int i = from; i < Math.min(entries.size(), from + PAGE_SIZE); i++) {
            Material m = entries.get(i);
            shown.add(m);
            inv.setItem(i - from, entryIcon(m));
        }

        inv.setItem(BTN_BACK, icon(Material.BARRIER,
                message("filter-browser-menu.buttons.back.name"),
                messageList("filter-browser-menu.buttons.back.lore")));
        // page is zero-based while the texts are one-based: on the second page (page 1) the
        // previous button names page 1 and the next button names page 3.
        if (page > 0) {
            inv.setItem(BTN_PREV, icon(Material.ARROW,
                    message("filter-browser-menu.buttons.previous-page.name", "page", page, "pages", pages),
                    messageList("filter-browser-menu.buttons.previous-page.lore", "page", page, "pages", pages)));
        }
        if (page < pages - 1) {
            inv.setItem(BTN_NEXT, icon(Material.ARROW,
                    message("filter-browser-menu.buttons.next-page.name", "page", page + 2, "pages", pages),
                    messageList("filter-browser-menu.buttons.next-page.lore", "page", page + 2, "pages", pages)));
        }
        String query = FilterSearchSessions.get(viewer.getUniqueId());
        String searchKey = query == null ? "filter-browser-menu.buttons.search" : "filter-browser-menu.buttons.search-active";
        inv.setItem(BTN_SEARCH, icon(Material.COMPASS,
                message(searchKey + ".name", "query", query),
                messageList(searchKey + ".lore", "query", query)));
        inv.setItem(BTN_LINK, icon(Material.CHEST,
                message("filter-browser-menu.buttons.link-selected.name", "count", selected.size()),
                messageList("filter-browser-menu.buttons.link-selected.lore", "count", selected.size())));
        inv.setItem(BTN_COPY, icon(Material.BOOK,
                message("filter-browser-menu.buttons.copy-filters.name"),
                messageList("filter-browser-menu.buttons.copy-filters.lore")));
        inv.setItem(BTN_STATS, icon(Material.PAPER,
                message("filter-browser-menu.buttons.stats.name"),
                messageList("filter-browser-menu.buttons.stats.lore")));
        inv.setItem(BTN_SIMULATION, icon(Material.REDSTONE,
                message("filter-browser-menu.buttons.simulation.name"),
                messageList("filter-browser-menu.buttons.simulation.lore")));
        inv.setItem(BTN_HISTORY, icon(Material.FEATHER,
                message("filter-browser-menu.buttons.history.name"),
                messageList("filter-browser-menu.buttons.history.lore")));

        // Runs last so it fills only the slots left empty: unused entry slots and missing page
        // buttons.
        ItemStack blue = MaterialCompat.coloredPane(DyeColor.BLUE);
        for (int i = 0; i < SIZE; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, pane(blue, " "));
        }
    }

    private ItemStack entryIcon(Material m) {
        // Null when m is a search result the node has no filter for.
        List<Link> links = node.getFilters().get(m);
        // Search results that are not filters yet use their own texts.
        String key = links != null ? "filter-browser-menu.entry.filter" : "filter-browser-menu.entry.material";
        int count = links != null ? links.size() : 0;
        List<String> lore = new ArrayList<>(messageList(key + ".lore", "material", m.name(), "links", count));
        if (selected.contains(m)) {
            addLine(lore, message("filter-browser-menu.entry.selected", "material", m.name()));
        }
        return icon(new ItemStack(m), message(key + ".name", "material", m.name(), "links", count), lore);
    }

    /**
     * Entries: shift-click searches the material across the player's hoppers, right-click selects
     * or unselects it, left-click opens its filter (for a search result not yet a filter, the
     * filter menu whose link button adds it). Empty slots and filler do nothing.
     */
    public void onClick(Player p, int slot, boolean right, boolean shift) {
        if (slot >= 0 && slot < PAGE_SIZE) {
            // Past the last entry of a partly filled page the slot holds filler.
            if (slot >= shown.size()) return;
            Material m = shown.get(slot);
            if (shift) {
                ItemSearchMenu.open(p, m);
            } else if (right) {
                // remove returns false when m was not selected, so one click toggles it. A
                // reselected material moves to the end of the click order.
                if (!selected.remove(m)) selected.add(m);
                render();
            } else {
                FilterMenu.open(p, node, m);
            }
            return;
        }
        if (slot == BTN_BACK) {
            HopperMainMenu.open(p, node);
        } else if (slot == BTN_PREV && page > 0) {
            page--;
            render();
        } else if (slot == BTN_NEXT && page < pages - 1) {
            page++;
            render();
        } else if (slot == BTN_SEARCH) {
            if (right) {
                // Right-click drops the search; a chat answer can't be blank, so this is the way
                // back to the filter list when the prompt falls back to chat.
                FilterSearchSessions.clear(p.getUniqueId());
                page = 0;
                render();
                return;
            }
            String current = FilterSearchSessions.get(p.getUniqueId());
            // Closed first, as SettingsMenu does before its chat prompts: the chat fallback can't
            // be answered with a menu open.
            p.closeInventory();
            // The callback may run after this menu is gone. It opens a fresh browser, so this
            // menu's selection and page are not carried over.
            TextPrompt.open(p, current != null ? current : "", text -> {
                // Null means the prompt was closed without an answer: the search stays as it was.
                if (text == null) return;
                FilterSearchSessions.set(p.getUniqueId(), text);
                open(p, node, null);
            });
        } else if (slot == BTN_LINK) {
            if (selected.isEmpty()) {
                sendMessage(p, "filter-browser-menu.messages.nothing-selected");
                return;
            }
            int count = selected.size();
            // A copy, so later clicks in a menu can't change the session's materials.
            LinkSessions.startStorageLink(p.getUniqueId(), node, new LinkedHashSet<>(selected), SESSION_TTL_MS);
            p.closeInventory();
            sendMessage(p, "filter-browser-menu.messages.link-mode", "count", count);
            TitleCompat.sendTitle(p,
                    message("filter-browser-menu.titles.link-mode.main", "count", count),
                    message("filter-browser-menu.titles.link-mode.subtitle", "count", count), 10, 40, 10);
        } else if (slot == BTN_COPY) {
            // Copy mode, like link mode, ends after the shared session length.
            CopyFilterSessions.start(p.getUniqueId(), node, SESSION_TTL_MS);
            p.closeInventory();
            sendMessage(p, "filter-browser-menu.messages.copy-mode");
        } else if (slot == BTN_STATS) {
            StatsMenu.open(p, node);
        } else if (slot == BTN_SIMULATION) {
            SimulationResultMenu.open(p, node);
        } else if (slot == BTN_HISTORY) {
            // Left-click undoes, right-click redoes the node's last recorded change.
            ActionHistory history = ActionHistory.get(node);
            // Left-click needs something to undo and right-click something to redo. Otherwise the
            // node is left unchanged and not marked.
            if (right ? !history.canRedo() : !history.canUndo()) {
                sendMessage(p, right ? "filter-browser-menu.messages.nothing-to-redo" : "filter-browser-menu.messages.nothing-to-undo");
                return;
            }
            if (right) history.redo(); else history.undo();
            node.markDirty();
            sendMessage(p, right ? "filter-browser-menu.messages.redone" : "filter-browser-menu.messages.undone");
            // Re-rendered because undo or redo can change the filter list and the page count.
            render();
        }
    }

    /** Selection and page live in this instance only, so closing leaves nothing to clean up. */
    public void onClose() { }

    /**
     * A copy of the base named as given (a blank name shows as a space, hiding the item's own
     * name), with that lore or none; callers pass text already coloured.
     */
    public static ItemStack icon(ItemStack base, String name, List<String> lore) {
        // Cloned so that shared bases, such as the static gray panes, never take on the new name
        // or lore.
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(name != null && !name.trim().isEmpty() ? name : " ");
        // A null lore removes any lore the base carried instead of leaving an empty one.
        im.setLore(lore != null && !lore.isEmpty() ? new ArrayList<>(lore) : null);
        // Hides the attribute lines, such as attack damage, that tools and weapons would otherwise
        // show.
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        it.setItemMeta(im);
        return it;
    }

    public static ItemStack icon(Material mat, String name, List<String> lore) {
        return icon(new ItemStack(mat), name, lore);
    }

    public static ItemStack pane(ItemStack base, String name) {
        return icon(base, name, Collections.emptyList());
    }

    /**
     * One link as the filter menu lists it: its type, its block and the second half of a double
     * chest, and for storage links the smelt flag while smelting is enabled.
     */
    public static ItemStack linkIcon(Link link) {
        Material display;
        String name;
        switch (link.getType()) {
            case STORAGE -> {
                display = Material.CHEST;
                name = message("filter-browser-menu.link-icon.storage");
            }
            case FUEL -> {
                display = Material.COAL;
                name = message("filter-browser-menu.link-icon.fuel");
            }
            // Every type other than STORAGE and FUEL shows as a void link.
            default -> {
                display = Material.BARRIER;
                name = message("filter-browser-menu.link-icon.void");
            }
        }
        List<String> lore = new ArrayList<>();
        // A link without a world name has no block to show.
        if (link.getWorldName() != null) {
            addLine(lore, message("filter-browser-menu.link-icon.lore.location",
                    "world", link.getWorldName(), "x", link.getX(), "y", link.getY(), "z", link.getZ()));
            if (link.hasSecondLocation()) {
                addLine(lore, message("filter-browser-menu.link-icon.lore.second-location",
                        "world", link.getWorldName(), "x", link.getSecondX(),
                        "y", link.getSecondY(), "z", link.getSecondZ()));
            }
        } else {
            addLine(lore, message("filter-browser-menu.link-icon.lore.no-location"));
        }
        if (link.getType() == LinkType.STORAGE
                && ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.enabled", true)) {
            addLine(lore, message(link.isSmelt()
                    ? "filter-browser-menu.link-icon.lore.smelt-enabled"
                    : "filter-browser-menu.link-icon.lore.smelt-disabled"));
        }
        return icon(display, name, lore);
    }

    private static void addLine(List<String> lore, String line) {
        // A blank text yields no line rather than an empty one.
        if (!line.trim().isEmpty()) lore.add(line);
    }

    /**
     * Returns "" when the message service or the entry is missing, so callers can trim() the
     * result directly. Static because linkIcon has no menu instance.
     */
    private static String message(String path, Object... placeholders) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        if (messages == null) return "";
        // Without placeholders the plain lookup is used.
        String value = placeholders != null && placeholders.length != 0
                ? messages.get(path, placeholders)
                : messages.get(path);
        return value != null ? value : "";
    }

    private static List<String> messageList(String path, Object... placeholders) {
        MessageService messages = ImprovedHoppers.get().getMessageService();
        if (messages == null) return Collections.emptyList();
        List<String> list = placeholders != null && placeholders.length != 0
                ? messages.getList(path, placeholders)
                : messages.getList(path);
        return list != null ? list : Collections.emptyList();
    }

    private static void sendMessage(Player player, String path, Object... placeholders) {
        String value = message(path, placeholders);
        // A blank message is not sent, so clearing it in messages.yml silences it.
        if (!value.trim().isEmpty()) player.sendMessage(value);
    }

    /**
     * Material.isItem is missing before 1.12; there every material is offered, as the server has
     * no way to tell.
     */
    private static boolean isItem(Material m) {
        // Calling a method the running server's API lacks throws NoSuchMethodError at that call,
        // so the check is made per material.
        try {
            return m.isItem();
        } catch (NoSuchMethodError ignored) {
            return true;
        }
    }
}
