/*
 * Builds and drives a 27-slot chest menu for one hopper node, optionally tied to the remote item
 * it was opened with. The constructor derives the hopper's display name, placeholder pairs and
 * title, then calls render, which fills the grid with panes, fixed buttons and quick-link icons
 * for the node's linked containers. render and renderQuickLinks record which slots hold links or
 * the overflow button in quickLinks and overflowSlot, and onClick reads that state to dispatch
 * clicks. Every visible string is looked up in the MessageService first and falls back to a
 * hard-coded colour-coded default.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.Items;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.PlayerCompat;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Implements InventoryHolder and passes itself as holder when creating the inventory, so code
 * holding that inventory can get back to this menu instance.
 */
public class NetworkMenu implements InventoryHolder {

    /**
     * Three rows of nine, so valid slots run from 0 to 26.
     */
    private static final int SIZE = 27;

    private static final ItemStack BLUE_PANE = MaterialCompat.coloredPane(DyeColor.BLUE);
    private static final ItemStack GRAY_DYE = MaterialCompat.dye(DyeColor.GRAY);
    private static final ItemStack ENDER_EYE_ICON = new ItemStack(Material.ENDER_EYE);

    /**
     * Button slots in the top row; the close button sits in the last slot, 26, which is why
     * LINK_SLOTS stops at 25.
     */
    private static final int BTN_OVERVIEW = 2;
    private static final int BTN_MANAGE = 4;
    private static final int BTN_CLEAR_TARGET = 6;
    private static final int BTN_CLOSE = 26;

    /**
     * Rows two and three except slot 26, 17 slots in all; when links overflow, the last slot here
     * becomes the "+N more" button.
     */
    private static final int[] LINK_SLOTS = {
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25
    };

    private final HopperNode node;
    private final ItemStack remote;
    private final MessageService messages;
    private final String hopperDisplay;
    private final String hopperWorld;
    private final int hopperX;
    private final int hopperY;
    private final int hopperZ;
    /**
     * Alternating key and value pairs handed to message lookups, so configured texts can use
     * hopper, world, x, y and z.
     */
    private final Object[] basePlaceholders;

    private final Inventory inv;

    /**
     * Rebuilt on every render: maps a clicked slot to the link shown there, and overflowSlot stays
     * -1 unless the overflow button was placed.
     */
    private final Map<Integer, LinkEntry> quickLinks = new HashMap<>();
    private int overflowSlot = -1;

    /**
     * A node without a location yields coordinates 0,0,0 and an empty world name; an unnamed or
     * blank-named node is shown by its coordinates, for example "10,64,-3".
     */
    private NetworkMenu(HopperNode node, ItemStack remote) {
        this.node = node;
        this.remote = remote;
        this.messages = ImprovedHoppers.get().getMessageService();

        Location location = node.getLocation();
        World world = location != null ? location.getWorld() : null;
        this.hopperX = location != null ? location.getBlockX() : 0;
        this.hopperY = location != null ? location.getBlockY() : 0;
        this.hopperZ = location != null ? location.getBlockZ() : 0;
        this.hopperWorld = world != null ? world.getName() : "";
        this.hopperDisplay = node.getName() != null && !node.getName().trim().isEmpty()
                ? node.getName()
                : hopperX + "," + hopperY + "," + hopperZ;

        this.basePlaceholders = new Object[]{
                "hopper", hopperDisplay,
                "world", hopperWorld,
                "x", hopperX,
                "y", hopperY,
                "z", hopperZ
        };

        // The title is the shared GUI title, else the configured gui.title, followed by a
        // hopper-specific suffix with its own fallback.
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }

        String suffix = message("network-menu.title", basePlaceholders);
        if (suffix == null || suffix.trim().isEmpty()) {
            suffix = Text.color("&7- &9Hopper: " + hopperDisplay);
        }

        String title = suffix != null && !suffix.trim().isEmpty()
                ? baseTitle + " " + suffix
                : baseTitle;

        // The inventory must exist before render, since render writes straight into it.
        this.inv = Bukkit.createInventory(this, SIZE, title);

        render();
    }

    /**
     * A fresh menu is built on every open, so its content reflects the node and remote at that
     * moment.
     */
    public static void open(Player p, HopperNode node, ItemStack remote) {
        NetworkMenu m = new NetworkMenu(node, remote);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    /**
     * Order matters: clearing first drops stale icons and link mappings, panes fill every slot,
     * and the buttons and link icons then overwrite the slots they use.
     */
    private void render() {
        inv.clear();
        quickLinks.clear();
        overflowSlot = -1;

        for (int i = 0; i < SIZE; i++) {
            inv.setItem(i, pane(BLUE_PANE));
        }

        String overviewName = message("network-menu.buttons.open-overview.name");
        if (overviewName == null || overviewName.trim().isEmpty()) {
            overviewName = "&bOpen Overview";
        }
        // A configured lore list wins over the fallback even if it comes back empty.
        List<String> overviewLore = messageListOrFallback(
                "network-menu.buttons.open-overview.lore",
                Arrays.asList(
                        "&7Browse every hopper you can manage.",
                        "&7Left-Click: &fOpen network overview"
                ));
        inv.setItem(BTN_OVERVIEW, icon(Material.COMPASS, overviewName, overviewLore));

        // The placeholders only reach the configured lore; the fallback lines already have the
        // values concatenated in.
        List<String> manageLore = messageListOrFallback(
                "network-menu.buttons.manage.lore",
                Arrays.asList(
                        "&7@ &f" + hopperWorld + " &7" + hopperX + "," + hopperY + "," + hopperZ,
                        "&7Left-Click: &fOpen full hopper controls"
                ),
                basePlaceholders);
        String manageName = message("network-menu.buttons.manage.name", basePlaceholders);
        if (manageName == null || manageName.trim().isEmpty()) {
            manageName = "&bManage &f" + hopperDisplay;
        }
        inv.setItem(BTN_MANAGE, icon(Material.HOPPER, manageName, manageLore));

        // The clear-target icon reflects the remote this menu was opened with, not whatever the
        // player is holding.
        inv.setItem(BTN_CLEAR_TARGET, clearTargetIcon());

        List<String> closeLore = messageListOrFallback(
                "network-menu.buttons.close.lore",
                Collections.singletonList("&7Left-Click: &fClose this menu"));
        String closeName = message("network-menu.buttons.close.name");
        if (closeName == null || closeName.trim().isEmpty()) {
            closeName = "&cClose";
        }
        inv.setItem(BTN_CLOSE, icon(Material.BARRIER, closeName, closeLore));

        // Done last so link icons replace the panes in rows two and three.
        renderQuickLinks();
    }

    /**
     * Fixed buttons are checked before the overflow slot and quick links; a click on a pane or the
     * empty-links paper finds no mapping and does nothing.
     */
    public void onClick(Player p, int slot) {
        if (slot == BTN_MANAGE) {
            HopperMainMenu.open(p, node);
            return;
        }
        if (slot == BTN_OVERVIEW) {
            NetworkOverviewMenu.open(p);
            return;
        }
        if (slot == BTN_CLEAR_TARGET) {
            handleClearTarget(p);
            return;
        }
        if (slot == BTN_CLOSE) {
            p.closeInventory();
            return;
        }
        // The overflow button leads to the full hopper controls, where every link is listed.
        if (slot == overflowSlot) {
            HopperMainMenu.open(p, node);
            SoundCompat.playUiClick(p, 0.6f, 1.35f);
            return;
        }

        LinkEntry entry = quickLinks.get(slot);
        if (entry != null) {
            handleQuickLinkClick(p, entry);
        }
    }

    /**
     * Needs a remote that carries a saved target; after clearing, updateInventory pushes the
     * changed item to the client and render rebuilds the button so it shows the inactive state.
     */
    private void handleClearTarget(Player p) {
        ItemStack stack = resolveRemote(p);
        if (stack == null) {
            sendMessage(p, "network-menu.messages.need-remote", "&cHold your remote to clear its target.");
            return;
        }
        if (!Items.hasRemoteTarget(stack)) {
            sendMessage(p, "network-menu.messages.no-remote-target", "&eYour remote has no saved target.");
            return;
        }
        Items.setRemoteTarget(stack, null);
        sendMessage(p, "network-menu.messages.target-cleared", "&aRemote target cleared.");
        p.updateInventory();
        render();
    }

    /**
     * Looks first at the remote stored with the menu, then the main hand, then the off hand,
     * returning the first stack that is a remote controller.
     */
    private ItemStack resolveRemote(Player p) {
        if (remote != null && Items.isRemoteController(remote)) {
            return remote;
        }
        ItemStack main = PlayerCompat.mainHandItem(p);
        if (Items.isRemoteController(main)) {
            return main;
        }
        ItemStack off = p.getInventory().getItemInOffHand();
        if (Items.isRemoteController(off)) {
            return off;
        }
        return null;
    }

    /**
     * A missing location, a failed chunk load or a block without an inventory all end in the same
     * "no container" message.
     */
    private void handleQuickLinkClick(Player p, LinkEntry entry) {
        Inventory inventory = resolveInventory(entry);
        if (inventory == null) {
            sendMessage(p, "network-menu.messages.no-container", "&eNo container available at that location.");
            return;
        }
        p.openInventory(inventory);
    }

    /**
     * Unloaded chunks are loaded on demand, which is why a link icon can promise that the chunk
     * loads when opened.
     */
    private Inventory resolveInventory(LinkEntry entry) {
        Location loc = entry.toLocation();
        if (loc == null) {
            return null;
        }
        Chunk chunk = loc.getChunk();
        if (!chunk.isLoaded()) {
            if (!chunk.load()) {
                return null;
            }
        }
        Block block = loc.getBlock();
        return InventoryUtils.getInventory(block);
    }

    /**
     * With no links, a paper placeholder goes in slot 9 and no mapping is recorded, so it cannot
     * be clicked into anything.
     */
    private void renderQuickLinks() {
        List<LinkEntry> entries = collectQuickLinks();
        if (entries.isEmpty()) {
            String name = message("network-menu.buttons.no-links.name");
            if (name == null || name.trim().isEmpty()) {
                name = "&7No Linked Containers";
            }
            List<String> lore = messageListOrFallback(
                    "network-menu.buttons.no-links.lore",
                    Arrays.asList(
                            "&7Link chests and fuel in the hopper menu",
                            "&7to access them remotely from here."
                    ));
            inv.setItem(LINK_SLOTS[0], icon(Material.PAPER, name, lore));
            return;
        }

        // Example: 20 entries exceed the 17 slots, so 16 links fill slots 9 to 24 and slot 25
        // shows "+4" (20 - 16); exactly 17 entries all fit with no overflow button.
        boolean truncated = entries.size() > LINK_SLOTS.length;
        int max = truncated ? LINK_SLOTS.length - 1 : entries.size();
        for (int i = 0; i < max; i++) {
            int slot = LINK_SLOTS[i];
            LinkEntry entry = entries.get(i);
            inv.setItem(slot, linkIcon(entry));
            quickLinks.put(slot, entry);
        }

        if (truncated) {
            int extra = entries.size() - (LINK_SLOTS.length - 1);
            int slot = LINK_SLOTS[LINK_SLOTS.length - 1];
            String name = message("network-menu.buttons.overflow.name", "extra", extra);
            if (name == null || name.trim().isEmpty()) {
                name = "&7+" + extra + " more";
            }
            List<String> lore = messageListOrFallback(
                    "network-menu.buttons.overflow.lore",
                    Collections.singletonList("&7Open the hopper manager for the full list."));
            inv.setItem(slot, icon(Material.BOOK, name, lore));
            overflowSlot = slot;
        }
    }

    /**
     * Gathers filter links and then fuel links, each contributing its primary and, if present,
     * secondary position; duplicates are dropped by location before sorting, so the first link
     * added at a spot decides its icon.
     */
    private List<LinkEntry> collectQuickLinks() {
        List<LinkEntry> entries = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();

        node.getFilters().values().forEach(links -> {
            for (Link link : links) {
                if (link == null) {
                    continue;
                }
                addLinkEntry(entries, seen, link, false);
                addLinkEntry(entries, seen, link, true);
            }
        });

        for (Link link : node.getFuelLinks()) {
            addLinkEntry(entries, seen, link, false);
            addLinkEntry(entries, seen, link, true);
        }

        // Storage links sort before fuel links, then by world name ignoring case, then by x, y and
        // z.
        entries.sort(Comparator
                .comparingInt((LinkEntry e) -> e.getType() == LinkType.FUEL ? 1 : 0)
                .thenComparing(e -> e.getWorldName() == null ? "" : e.getWorldName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(LinkEntry::getX)
                .thenComparingInt(LinkEntry::getY)
                .thenComparingInt(LinkEntry::getZ));

        return entries;
    }

    /**
     * Skips null and VOID links, secondary positions the link does not have, and any position
     * missing its world or a coordinate; both positions share the link's single world name.
     */
    private void addLinkEntry(List<LinkEntry> entries, Set<String> seen, Link link, boolean secondary) {
        if (link == null) {
            return;
        }
        if (link.getType() == LinkType.VOID) {
            return;
        }
        if (secondary && !link.hasSecondLocation()) {
            return;
        }
        String world = link.getWorldName();
        Integer x;
        Integer y;
        Integer z;
        if (secondary) {
            x = link.getSecondX();
            y = link.getSecondY();
            z = link.getSecondZ();
        } else {
            x = link.getX();
            y = link.getY();
            z = link.getZ();
        }
        if (world == null || x == null || y == null || z == null) {
            return;
        }
        // Example key "world:10,64,-3"; the shared set rejects a location already added by another
        // link or position.
        String key = world + ':' + x + ',' + y + ',' + z;
        if (!seen.add(key)) {
            return;
        }
        entries.add(new LinkEntry(link, world, x, y, z, secondary));
    }

    /**
     * The icon defaults to coal block for fuel or chest otherwise, and switches to the real
     * block's material only when its chunk is already loaded, so building the menu never loads
     * chunks.
     */
    private ItemStack linkIcon(LinkEntry entry) {
        Material display = entry.getType() == LinkType.FUEL ? Material.COAL_BLOCK : Material.CHEST;
        Location loc = entry.toLocation();
        boolean chunkLoaded = false;
        if (loc != null) {
            World world = loc.getWorld();
            if (world != null) {
                // Arithmetic shift floors toward negative infinity, so block x = -3 gives chunk -1
                // and block x = 17 gives chunk 1.
                int cx = loc.getBlockX() >> 4;
                int cz = loc.getBlockZ() >> 4;
                chunkLoaded = world.isChunkLoaded(cx, cz);
                if (chunkLoaded) {
                    Block block = world.getBlockAt(loc);
                    Material type = block.getType();
                    if (type.isItem() && type != Material.AIR) {
                        display = type;
                    }
                }
            }
        }

        String baseNameKey = entry.getType() == LinkType.FUEL
                ? "network-menu.link-icons.fuel-name"
                : "network-menu.link-icons.storage-name";
        String baseName = message(baseNameKey);
        // Only a missing key falls back here; a blank configured name passes through and is caught
        // by the check below.
        if (baseName == null) {
            baseName = entry.getType() == LinkType.FUEL ? "&6Fuel Container" : "&6Linked Container";
        }

        String name = baseName;
        if (entry.isSecondary()) {
            String suffix = message("network-menu.link-icons.secondary-suffix");
            if (suffix == null) {
                suffix = "&7(Secondary)";
            }
            if (suffix != null && !suffix.trim().isEmpty()) {
                if (name != null && !name.trim().isEmpty()) {
                    name = name + " " + suffix;
                } else {
                    name = suffix;
                }
            }
        }

        // Reached when both the configured name and suffix are blank, so the icon never ends up
        // nameless.
        if (name == null || name.trim().isEmpty()) {
            name = entry.getType() == LinkType.FUEL ? "&6Fuel Container" : "&6Linked Container";
            if (entry.isSecondary()) {
                name = name + " &7(Secondary)";
            }
        }

        String worldName = entry.getWorldName() != null ? entry.getWorldName() : "Unknown";
        String typeLabel = entry.getType() == LinkType.FUEL ? "Fuel" : "Storage";

        List<String> lore = new ArrayList<>();
        String typeLine = message("network-menu.link-icons.lore.type", "type", typeLabel);
        if (typeLine == null) {
            typeLine = "&7Type: &f" + typeLabel;
        }
        addIfNotBlank(lore, typeLine);

        String locationLine = message(
                "network-menu.link-icons.lore.location",
                "world", worldName,
                "x", entry.getX(),
                "y", entry.getY(),
                "z", entry.getZ());
        if (locationLine == null) {
            locationLine = "&7@ &f" + worldName + " &7" + entry.getX() + "," + entry.getY() + "," + entry.getZ();
        }
        addIfNotBlank(lore, locationLine);

        if (entry.isSecondary()) {
            String secondaryLine = message("network-menu.link-icons.lore.secondary");
            if (secondaryLine == null) {
                secondaryLine = "&8Secondary position";
            }
            addIfNotBlank(lore, secondaryLine);
        }

        // Also shown when the world is unknown, because chunkLoaded stays false whenever the
        // location could not be resolved.
        if (!chunkLoaded) {
            String chunkLine = message("network-menu.link-icons.lore.chunk-loads");
            if (chunkLine == null) {
                chunkLine = "&7Chunk loads when opened.";
            }
            addIfNotBlank(lore, chunkLine);
        }

        String openLine = message("network-menu.link-icons.lore.open");
        if (openLine == null) {
            openLine = "&7Left-Click: &fOpen container";
        }
        addIfNotBlank(lore, openLine);

        return icon(display, name, lore);
    }

    /**
     * Three states: a target whose world is loaded shows its world and block coordinates, a stored
     * target with no world shows the offline line, and no target shows the "none" line; the icon
     * is an ender eye with a target and gray dye without.
     */
    private ItemStack clearTargetIcon() {
        List<String> lore = new ArrayList<>();
        boolean hasTarget = remote != null && Items.hasRemoteTarget(remote);
        Location target = hasTarget ? Items.getRemoteTarget(remote) : null;

        if (hasTarget && target != null && target.getWorld() != null) {
            Location blockLoc = LocationUtils.blockLocation(target);
            if (blockLoc != null) {
                String worldLine = message("network-menu.clear-target-lore.current-world", "world", blockLoc.getWorld() != null ? blockLoc.getWorld().getName() : "");
                if (worldLine == null) {
                    worldLine = "&7Current target: &f" + (blockLoc.getWorld() != null ? blockLoc.getWorld().getName() : "");
                }
                addIfNotBlank(lore, worldLine);
                String coordsLine = message("network-menu.clear-target-lore.current-coords",
                        "x", blockLoc.getBlockX(),
                        "y", blockLoc.getBlockY(),
                        "z", blockLoc.getBlockZ());
                if (coordsLine == null) {
                    coordsLine = "&7Coords: &f" + blockLoc.getBlockX() + "," + blockLoc.getBlockY()
                            + "," + blockLoc.getBlockZ();
                }
                addIfNotBlank(lore, coordsLine);
            }
        } else if (hasTarget) {
            String stored = message("network-menu.clear-target-lore.stored-offline");
            if (stored == null) {
                stored = "&7Current target: &fStored (world offline)";
            }
            addIfNotBlank(lore, stored);
        } else {
            String none = message("network-menu.clear-target-lore.none");
            if (none == null) {
                none = "&7No target saved on this remote.";
            }
            addIfNotBlank(lore, none);
        }

        String clearLine = message("network-menu.clear-target-lore.clear");
        if (clearLine == null) {
            clearLine = "&7Left-Click: &fClear stored target";
        }
        addIfNotBlank(lore, clearLine);

        ItemStack iconBase = hasTarget ? ENDER_EYE_ICON : GRAY_DYE;
        String nameKey = hasTarget
                ? "network-menu.buttons.clear-target-active.name"
                : "network-menu.buttons.clear-target-inactive.name";
        String name = message(nameKey);
        if (name == null || name.trim().isEmpty()) {
            name = hasTarget ? "&cClear Remote Target" : "&7Clear Remote Target";
        }
        return icon(iconBase, name, lore);
    }

    /**
     * Clones the shared static pane so setting its meta never changes the template; a single-space
     * name makes the tooltip show no visible title.
     */
    private ItemStack pane(ItemStack base) {
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(" ");
            it.setItemMeta(im);
        }
        return it;
    }

    private ItemStack icon(Material mat, String name, List<String> lore) {
        return icon(new ItemStack(mat), name, lore);
    }

    /**
     * Cloning keeps static templates such as ENDER_EYE_ICON untouched; null lore lines are dropped
     * and an empty or missing list sets empty lore rather than leaving the base item's lore.
     */
    private ItemStack icon(ItemStack base, String name, List<String> lore) {
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            String display = colorizeIfNeeded(name);
            im.setDisplayName(display != null ? display : "");
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>(lore.size());
                for (String line : lore) {
                    String colored = colorizeIfNeeded(line);
                    if (colored != null) {
                        coloredLore.add(colored);
                    }
                }
                im.setLore(coloredLore.isEmpty() ? Collections.emptyList() : coloredLore);
            } else {
                im.setLore(Collections.emptyList());
            }
            it.setItemMeta(im);
        }
        return it;
    }

    /**
     * Returns null when no message service exists, which every caller treats as "use the
     * fallback"; the placeholder overload is used only when pairs are given.
     */
    private String message(String path, Object... placeholders) {
        if (messages == null) {
            return null;
        }
        return placeholders == null || placeholders.length == 0
                ? messages.get(path)
                : messages.get(path, placeholders);
    }

    private List<String> messageList(String path, Object... placeholders) {
        if (messages == null) {
            return Collections.emptyList();
        }
        List<String> list = placeholders == null || placeholders.length == 0
                ? messages.getList(path)
                : messages.getList(path, placeholders);
        return list != null ? list : Collections.emptyList();
    }

    /**
     * A path present in the messages wins even if its list is empty; otherwise a copy of the
     * fallback is returned, so callers may change it.
     */
    private List<String> messageListOrFallback(String path, List<String> fallback, Object... placeholders) {
        if (messages != null && messages.contains(path)) {
            return messageList(path, placeholders);
        }
        if (fallback == null || fallback.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(fallback);
    }

    /**
     * A configured but blank message silences the notice entirely; only a missing key falls back
     * to the default text.
     */
    private void sendMessage(Player player, String path, String fallback, Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = message(path, placeholders);
        if (value != null) {
            if (!value.trim().isEmpty()) {
                player.sendMessage(value);
            }
            return;
        }
        if (fallback != null) {
            String colored = colorizeIfNeeded(fallback);
            if (colored != null && !colored.trim().isEmpty()) {
                player.sendMessage(colored);
            }
        }
    }

    /**
     * Colours the value first and drops it if the result is blank, so configured empty lines
     * remove a lore row.
     */
    private static void addIfNotBlank(List<String> list, String value) {
        if (list == null || value == null) {
            return;
        }
        String colored = colorizeIfNeeded(value);
        if (colored != null && !colored.trim().isEmpty()) {
            list.add(colored);
        }
    }

    /**
     * Only strings containing '&' go through Text.color; others are returned unchanged.
     */
    private static String colorizeIfNeeded(String value) {
        if (value == null) {
            return null;
        }
        return value.indexOf('&') >= 0 ? Text.color(value) : value;
    }

    /**
     * One clickable position of a link: the primary or, when secondary is set, the second
     * position, with its coordinates copied out and its type read from the link.
     */
    private static final class LinkEntry {
        private final Link link;
        private final String worldName;
        private final int x;
        private final int y;
        private final int z;
        private final boolean secondary;

        private LinkEntry(Link link, String worldName, int x, int y, int z, boolean secondary) {
            this.link = link;
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.secondary = secondary;
        }

        private LinkType getType() {
            return link.getType();
        }

        private String getWorldName() {
            return worldName;
        }

        private int getX() {
            return x;
        }

        private int getY() {
            return y;
        }

        private int getZ() {
            return z;
        }

        private boolean isSecondary() {
            return secondary;
        }

        /**
         * Returns null when the world name is null or no world by that name is currently loaded on
         * the server.
         */
        private Location toLocation() {
            if (worldName == null) {
                return null;
            }
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                return null;
            }
            return new Location(world, x, y, z);
        }
    }
}
