/*
 * Builds a 54-slot chest view listing the viewer's hopper nodes in two independently paged
 * sections. The top section holds nodes the player owns, and the lower one holds nodes whose
 * trusted map contains the player but which they do not own. Opening the menu constructs the
 * inventory and renders it once. onClick either moves a page counter and re-renders, or acts on
 * the node recorded for the clicked slot: shift-right-click on an owned node unclaims it,
 * otherwise a held remote controller is pointed at the node and the hopper main menu opens. Every
 * label is read from the message service first, with colored built-in text as the fallback.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.util.Items;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.PlayerCompat;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Provides an overview of hopper nodes owned or trusted by the player.
 */
public class NetworkOverviewMenu implements InventoryHolder {

    /**
     * Chest size in slots; the slot constants below index into this 0..53 range.
     */
    private static final int SIZE = 54;
    private static final int OWN_TITLE = 4;
    private static final int TRUSTED_TITLE = 31;
    private static final int OWN_PREV = 27;
    private static final int OWN_NEXT = 35;
    private static final int TRUSTED_PREV = 45;
    private static final int TRUSTED_NEXT = 53;
    private static final int CLOSE = 49;

    /**
     * Eighteen slots (the second and third rows) show owned nodes, so each owned page holds 18
     * nodes.
     */
    private static final List<Integer> OWN_NODE_SLOTS = Collections.unmodifiableList(
        Arrays.asList(9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26));
    /**
     * Fifteen slots for trusted nodes; 45, 49 and 53 are left out because they hold the trusted
     * previous, close and trusted next buttons.
     */
    private static final List<Integer> TRUSTED_NODE_SLOTS = Collections.unmodifiableList(
        Arrays.asList(36, 37, 38, 39, 40, 41, 42, 43, 44,
            46, 47, 48, 50, 51, 52));

    /**
     * Uses the TARGET material when the running server knows that name, otherwise an emerald
     * block; it marks the node the held remote is aimed at.
     */
    private static final Material TARGET_ICON = resolveTargetMaterial();
    /**
     * Shared static template; icon(ItemStack, ...) clones it before setting a name, so the
     * template itself is not edited.
     */
    private static final ItemStack DISABLED_PAGE_ICON =
        MaterialCompat.coloredPane(DyeColor.GRAY);

    /**
     * May end up null when no lookup succeeds, in which case targeted icons are shown without the
     * glow.
     */
    private static final Enchantment GLOW_ENCHANT = resolveGlowEnchantment();
    /**
     * Orders nodes by world name, then by name-or-coordinates, both case-insensitive, then by
     * block x, y and z. Nodes without a world get an empty world name and so sort before named
     * worlds.
     */
    private static final Comparator<HopperNode> NODE_COMPARATOR =
        Comparator.comparing(NetworkOverviewMenu::nodeWorldName,
                String.CASE_INSENSITIVE_ORDER)
            .thenComparing(NetworkOverviewMenu::nodeDisplayKey,
                String.CASE_INSENSITIVE_ORDER)
            .thenComparingInt(node -> node.getLocation().getBlockX())
            .thenComparingInt(node -> node.getLocation().getBlockY())
            .thenComparingInt(node -> node.getLocation().getBlockZ());

    private final Inventory inv;
    /**
     * Maps an inventory slot to the node drawn there. It is cleared and refilled on every render,
     * so a click only resolves against the pages currently shown.
     */
    private final Map<Integer, HopperNode> nodeSlots = new HashMap<>();
    /**
     * Page indexes are zero-based; the page counts are at least 1 even when a section is empty.
     */
    private int ownerPage = 0;
    private int ownerPageCount = 1;
    private int trustedPage = 0;
    private int trustedPageCount = 1;
    /**
     * Can be null; the message helpers then return the built-in fallback texts.
     */
    private final MessageService messages =
        ImprovedHoppers.get().getMessageService();

    /**
     * Creates the view that lists hopper nodes associated with the player.
     */
    private NetworkOverviewMenu(Player p) {
        // The title is the shared GUI title, or the config value gui.title if that is blank,
        // followed by a space and the overview suffix. If the base title is blank, the suffix is
        // used on its own.
        String baseTitle = messages != null
            ? messages.get("shared.gui-title")
            : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig()
                .getString("gui.title", "&9Improved Hoppers"));
        }
        String suffix = messageOrFallback(
            "network-overview-menu.title", "&7- &9Network Overview");
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            if (title != null && !title.trim().isEmpty()) {
                title = baseTitle + " " + suffix;
            } else {
                title = suffix;
            }
        }
        // Registers this object as the inventory holder so the open inventory leads back to this
        // menu; render must come after this because it writes into inv.
        inv = Bukkit.createInventory(this, SIZE, title);
        render(p);
    }

    /**
     * Opens the menu for the given player.
     */
    public static void open(Player p) {
        NetworkOverviewMenu m = new NetworkOverviewMenu(p);
        p.openInventory(m.getInventory());
        // Plays the UI click sound with volume 0.6 and pitch 1.35.
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override public Inventory getInventory() { return inv; }

    private void render(Player p) {
        // Both the inventory and the slot map are emptied first, so items or nodes from a previous
        // page never linger.
        inv.clear();
        nodeSlots.clear();
        UUID u = p.getUniqueId();
        ImprovedHoppers plugin = ImprovedHoppers.get();
        // Looked up once per render so each node icon can compare against the same held target.
        LocationKey remoteTargetKey = getHeldRemoteTarget(p);

        List<HopperNode> ownedNodes = plugin.getNodes().values().stream()
            .filter(node -> node.isOwner(u))
            .sorted(NODE_COMPARATOR)
            .collect(Collectors.toList());
        // Ceiling division into 18-slot pages. For example, 19 nodes give (19+17)/18 = 2 pages,
        // while 0 nodes give 0, which is raised to 1. The clamp below pulls the current page back
        // when nodes have disappeared, for example after an unclaim on the last page.
        ownerPageCount = Math.max(1, (ownedNodes.size()
            + OWN_NODE_SLOTS.size() - 1) / OWN_NODE_SLOTS.size());
        if (ownerPage >= ownerPageCount) {
            ownerPage = ownerPageCount - 1;
        }

        // Owned nodes are excluded, so a node never appears in both sections. With 15 slots, 30
        // trusted nodes give (30+14)/15 = 2 pages.
        List<HopperNode> trustedNodes = plugin.getNodes().values().stream()
            .filter(node -> !node.isOwner(u)
                && node.getTrusted().containsKey(u))
            .sorted(NODE_COMPARATOR)
            .collect(Collectors.toList());
        trustedPageCount = Math.max(1, (trustedNodes.size()
            + TRUSTED_NODE_SLOTS.size() - 1) / TRUSTED_NODE_SLOTS.size());
        if (trustedPage >= trustedPageCount) {
            trustedPage = trustedPageCount - 1;
        }

        // Section names are resolved once and reused for the section titles and for the pagination
        // placeholders.
        String ownSectionDisplay = sectionName("own", "&aOwn");
        String trustedSectionDisplay =
            sectionName("trusted", "&eTrusted");

        setSectionTitle(OWN_TITLE, ownSectionDisplay,
            ownerPage, ownerPageCount);
        setSectionTitle(TRUSTED_TITLE, trustedSectionDisplay,
            trustedPage, trustedPageCount);

        populateSection(ownedNodes, OWN_NODE_SLOTS, ownerPage, true,
            remoteTargetKey);
        populateSection(trustedNodes, TRUSTED_NODE_SLOTS, trustedPage, false,
            remoteTargetKey);

        // Each enabled flag matches the bound check in onClick, so a disabled arrow is also
        // ignored when clicked.
        setPaginationItem(OWN_PREV, ownerPage > 0, false,
            ownerPage, ownerPageCount, ownSectionDisplay);
        setPaginationItem(OWN_NEXT, ownerPage < ownerPageCount - 1, true,
            ownerPage, ownerPageCount, ownSectionDisplay);
        setPaginationItem(TRUSTED_PREV, trustedPage > 0, false,
            trustedPage, trustedPageCount, trustedSectionDisplay);
        setPaginationItem(TRUSTED_NEXT, trustedPage < trustedPageCount - 1,
            true, trustedPage, trustedPageCount, trustedSectionDisplay);

        inv.setItem(CLOSE, icon(Material.BARRIER,
            messageOrFallback(
                "network-overview-menu.buttons.close.name", "&cClose"),
            Collections.emptyList()));
    }

    private void setSectionTitle(int slot, String baseTitle, int page,
        int totalPages) {
        // A page suffix is added only when a section has more than one page. For page index 1 of 3
        // the fallback is " &7(2/3)", with placeholders page=2 and total=3.
        String title = baseTitle != null ? baseTitle : "";
        if (totalPages > 1) {
            String suffix = messageOrFallback(
                "network-overview-menu.section-titles.page-suffix",
                " &7("
                    + (page + 1) + "/" + totalPages
                    + ")",
                "page", page + 1,
                "total", totalPages);
            if (suffix != null && !suffix.trim().isEmpty()) {
                title += suffix;
            }
        }
        inv.setItem(slot, icon(MaterialCompat.signIcon(), title,
            Collections.emptyList()));
    }

    private void setPaginationItem(int slot, boolean enabled, boolean next,
        int currentPage, int totalPages, String sectionDisplay) {
        // Builds config paths such as network-overview-menu.pagination.next-disabled.name from the
        // direction and state.
        int displayPage = currentPage + 1;
        String direction = next ? "next" : "previous";
        String state = enabled ? "enabled" : "disabled";
        // The section name is used with color codes removed, and in lower case for the fallback
        // lore. For example, an "Own" display becomes "own" in "Click to view more own hoppers."
        String sectionBase = sectionDisplay != null
            ? ChatColor.stripColor(sectionDisplay)
            : "";
        if (sectionBase == null) {
            sectionBase = "";
        }
        String sectionLower = sectionBase.toLowerCase(Locale.ROOT);

        String namePath =
            "network-overview-menu.pagination." + direction + "-" + state
                + ".name";
        String lorePath =
            "network-overview-menu.pagination." + direction + "-" + state
                + ".lore";

        String defaultName = (enabled ? "&b" : "&8")
            + (next ? "Next" : "Previous") + " page";

        List<String> fallbackLore = new ArrayList<>();
        fallbackLore.add("&7Page " + displayPage + "/" + totalPages);
        if (enabled) {
            fallbackLore.add(next
                ? "&7Click to view more " + sectionLower + " hoppers."
                : "&7Click to view previous " + sectionLower + " hoppers.");
        } else {
            fallbackLore.add(next
                ? "&8No later page."
                : "&8No earlier page.");
        }

        // Alternating key/value pairs passed to the message service; current is the same one-based
        // number as page.
        Object[] placeholders = {
            "page", displayPage,
            "current", displayPage,
            "total", totalPages,
            "section", sectionBase,
            "section_lower", sectionLower,
            "section_display", sectionDisplay != null
                ? sectionDisplay
                : sectionBase
        };

        // Enabled buttons are arrows, and disabled ones reuse the gray pane template.
        ItemStack base = enabled
            ? new ItemStack(Material.ARROW)
            : DISABLED_PAGE_ICON;

        inv.setItem(slot, icon(base,
            messageOrFallback(namePath, defaultName, placeholders),
            messageListOrFallback(lorePath, fallbackLore,
                placeholders)));
    }

    private void populateSection(List<HopperNode> nodes, List<Integer> slots,
        int page, boolean ownerSection, LocationKey remoteTargetKey) {
        // First node index for this page. On owned page index 1 this is 18, so slots map to nodes
        // 18..35, and the loop stops early once the list runs out.
        int startIndex = page * slots.size();
        for (int i = 0; i < slots.size(); i++) {
            int nodeIndex = startIndex + i;
            if (nodeIndex >= nodes.size()) {
                break;
            }
            HopperNode node = nodes.get(nodeIndex);
            Location location = node.getLocation();
            // A node counts as targeted when its location key equals the held remote's key; the
            // world check runs before LocationKey.of builds the key.
            boolean targeted = remoteTargetKey != null
                && location != null
                && location.getWorld() != null
                && remoteTargetKey.equals(LocationKey.of(location));
            int inventorySlot = slots.get(i);
            inv.setItem(inventorySlot, nodeIcon(node, ownerSection, targeted));
            // Recording the node here is what lets onClick find it from the clicked slot.
            nodeSlots.put(inventorySlot, node);
        }
    }

    /**
     * The main hand wins; the off hand is checked only when the main hand yields no target. The
     * result is null when neither hand yields a target or the target's world is null.
     */
    private LocationKey getHeldRemoteTarget(Player p) {
        Location target =
            remoteTargetFromItem(PlayerCompat.mainHandItem(p));
        if (target == null) {
            target = remoteTargetFromItem(p.getInventory().getItemInOffHand());
        }
        if (target != null && target.getWorld() != null) {
            return LocationKey.of(target);
        }
        return null;
    }

    private Location remoteTargetFromItem(ItemStack stack) {
        // Non-controller items give null, so the caller falls through to the other hand.
        if (!Items.isRemoteController(stack)) {
            return null;
        }
        Location loc = Items.getRemoteTarget(stack);
        return LocationUtils.blockLocation(loc);
    }

    public void onClick(Player p, int slot, boolean right, boolean shift) {
        // Fixed buttons are checked before node slots; page buttons at a bound do nothing and skip
        // the re-render.
        if (slot == CLOSE) {
            p.closeInventory();
            return;
        }
        if (slot == OWN_PREV) {
            if (ownerPage > 0) {
                ownerPage--;
                render(p);
            }
            return;
        }
        if (slot == OWN_NEXT) {
            if (ownerPage < ownerPageCount - 1) {
                ownerPage++;
                render(p);
            }
            return;
        }
        if (slot == TRUSTED_PREV) {
            if (trustedPage > 0) {
                trustedPage--;
                render(p);
            }
            return;
        }
        if (slot == TRUSTED_NEXT) {
            if (trustedPage < trustedPageCount - 1) {
                trustedPage++;
                render(p);
            }
            return;
        }

        HopperNode node = nodeSlots.get(slot);
        if (node == null) {
            return;
        }
        // Only owners can unclaim; a trusted player's shift-right-click falls through to the
        // remote selection below.
        if (right && shift && node.isOwner(p.getUniqueId())) {
            ImprovedHoppers plugin = ImprovedHoppers.get();
            boolean removed = plugin.unclaimNode(node, p, true);
            if (removed) {
                sendMessage(p, "network-overview-menu.messages.unclaimed",
                    "&cUnclaimed hopper.");
            } else {
                sendMessage(p, "network-overview-menu.messages.unclaim-failed",
                    "&cUnable to unclaim this hopper. Make sure you have "
                        + "inventory space and its chunk is loaded.");
            }
            // Re-rendering drops the unclaimed node and re-clamps the page if it was the last node
            // on that page.
            render(p);
            return;
        }

        // Selecting needs a remote controller in the main or off hand; without one the click is
        // silently ignored.
        ItemStack hand = PlayerCompat.mainHandItem(p);
        if (!Items.isRemoteController(hand)) {
            hand = p.getInventory().getItemInOffHand();
            if (!Items.isRemoteController(hand)) {
                return;
            }
        }
        // Writes the node's block location into the held controller before switching to the node's
        // main menu.
        Items.setRemoteTarget(hand, LocationUtils.blockLocation(
            node.getLocation()));
        HopperMainMenu.open(p, node);
    }

    /**
     * Returns an empty string instead of null so the case-insensitive comparator never receives
     * null.
     */
    private static String nodeWorldName(HopperNode node) {
        Location location = node.getLocation();
        return location != null && location.getWorld() != null
            ? location.getWorld().getName()
            : "";
    }

    /**
     * Sort key is the custom name when it is not blank, otherwise the "x,y,z" coordinates.
     */
    private static String nodeDisplayKey(HopperNode node) {
        String name = node.getName();
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        Location location = node.getLocation();
        return location != null ? coordsString(location) : "";
    }

    private static String coordsString(Location location) {
        if (location == null) {
            // Used as the placeholder text when a node has no location.
            return "0,0,0";
        }
        return location.getBlockX() + "," + location.getBlockY() + ","
            + location.getBlockZ();
    }

    private ItemStack nodeIcon(HopperNode node, boolean owner,
        boolean targeted) {
        Location location = node.getLocation();
        String name = node.getName();
        String coords = coordsString(location);
        // The shown name falls back to the coordinates, and the world falls back to "Unknown",
        // mirroring the sort keys.
        String display = name != null && !name.trim().isEmpty()
            ? name
            : coords;
        String worldName = location != null && location.getWorld() != null
            ? location.getWorld().getName()
            : "Unknown";

        Object[] placeholders = {
            "display", display,
            "world", worldName,
            "coords", coords
        };

        List<String> lore = new ArrayList<>();
        // Each lore line goes through addIfNotBlank, so configuring a message as blank removes
        // that line from the icon.
        addIfNotBlank(lore, messageOrFallback(
            "network-overview-menu.node-icon.lore.world",
            "&7World: &f" + worldName,
            placeholders));
        addIfNotBlank(lore, messageOrFallback(
            "network-overview-menu.node-icon.lore.coords",
            "&7Coords: &f" + coords,
            placeholders));
        // A targeted node shows a confirmation line instead of the selection hint.
        if (targeted) {
            addIfNotBlank(lore, messageOrFallback(
                "network-overview-menu.node-icon.lore.targeted",
                "&aCurrently targeted by your remote controller.",
                placeholders));
        } else {
            addIfNotBlank(lore, messageOrFallback(
                "network-overview-menu.node-icon.lore.select",
                "&7Click while holding your remote controller to select "
                    + "this hopper.",
                placeholders));
        }
        // The unclaim hint appears only in the owned section, matching the owner check in onClick.
        if (owner) {
            addIfNotBlank(lore, messageOrFallback(
                "network-overview-menu.node-icon.lore.unclaim",
                "&7Shift-Right-Click to unclaim.",
                placeholders));
        }

        ItemStack stack =
            icon(targeted ? TARGET_ICON : Material.HOPPER,
                messageOrFallback(
                    "network-overview-menu.node-icon.name",
                    "&b" + display,
                    placeholders),
                lore);
        // The glow comes from a level-1 enchantment added with the level limit bypassed, and
        // HIDE_ENCHANTS keeps it out of the tooltip.
        if (targeted && GLOW_ENCHANT != null) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.addEnchant(GLOW_ENCHANT, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                stack.setItemMeta(meta);
            }
        }
        return stack;
    }

    /**
     * Tries the key lookup first, then the names UNBREAKING and DURABILITY. Each attempt catches
     * linkage errors so a server lacking a lookup method moves on to the next attempt instead of
     * failing class loading.
     */
    private static Enchantment resolveGlowEnchantment() {
        Enchantment enchantment = null;
        try {
            enchantment =
                Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            // Lookup by key not available; try by name below.
        }
        if (enchantment == null) {
            try {
                enchantment = Enchantment.getByName("UNBREAKING");
            } catch (NoSuchMethodError ignored) {
                // Lookup by name not available.
            }
        }
        if (enchantment == null) {
            try {
                enchantment = Enchantment.getByName("DURABILITY");
            } catch (NoSuchMethodError ignored) {
                // Lookup by name not available.
            }
        }
        return enchantment;
    }

    private ItemStack icon(Material mat, String name, List<String> lore) {
        return icon(new ItemStack(mat), name, lore);
    }

    private ItemStack icon(ItemStack base, String name, List<String> lore) {
        // Clones the base so shared templates such as the disabled pane stay unchanged. Null lore
        // lines are dropped, and an empty list sets empty lore.
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name != null ? Text.color(name) : "");
            if (lore != null && !lore.isEmpty()) {
                im.setLore(lore.stream()
                    .filter(Objects::nonNull)
                    .map(Text::color)
                    .collect(Collectors.toList()));
            } else {
                im.setLore(Collections.emptyList());
            }
            it.setItemMeta(im);
        }
        return it;
    }

    /**
     * Resolves the configured title for a section.
     */
    private String sectionName(String key, String fallback) {
        return messageOrFallback(
            "network-overview-menu.section-titles." + key, fallback);
    }

    /**
     * Returns null when there is no message service or the path is blank. An empty placeholder
     * array calls the overload without placeholders.
     */
    private String message(String path, Object... placeholders) {
        if (messages == null || path == null || path.trim().isEmpty()) {
            return null;
        }
        return placeholders != null && placeholders.length != 0
            ? messages.get(path, placeholders)
            : messages.get(path);
    }

    /**
     * A blank configured value counts as missing. The fallback is colored and returned, and if it
     * is blank too the result is "", never null.
     */
    private String messageOrFallback(String path, String fallback,
        Object... placeholders) {
        String value = message(path, placeholders);
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        if (fallback != null && !fallback.trim().isEmpty()) {
            return Text.color(fallback);
        }
        return "";
    }

    /**
     * A non-empty configured list is returned as the service gives it, while fallback lines are
     * null-filtered and colored here.
     */
    private List<String> messageListOrFallback(String path,
        List<String> fallback, Object... placeholders) {
        if (messages != null && path != null && !path.trim().isEmpty()) {
            List<String> list =
                placeholders != null && placeholders.length != 0
                    ? messages.getList(path, placeholders)
                    : messages.getList(path);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        if (fallback != null && !fallback.isEmpty()) {
            return fallback.stream()
                .filter(Objects::nonNull)
                .map(Text::color)
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Nothing is sent when both the configured text and the fallback are blank.
     */
    private void sendMessage(Player player, String path, String fallback,
        Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = messageOrFallback(path, fallback, placeholders);
        if (value != null && !value.trim().isEmpty()) {
            player.sendMessage(value);
        }
    }

    private static void addIfNotBlank(List<String> list, String value) {
        if (list == null || value == null || value.trim().isEmpty()) {
            return;
        }
        list.add(value);
    }

    private static Material resolveTargetMaterial() {
        // matchMaterial returns null for names the server does not know, which selects the emerald
        // block.
        Material target = Material.matchMaterial("TARGET");
        return target != null ? target : Material.EMERALD_BLOCK;
    }
}
