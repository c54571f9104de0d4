/*
 * Turns a player's right-click on a block into hopper links while that player has an open link
 * session. onWorldClick runs a chain of guards: power switch, wand in hand, storage block, not a
 * functional block, manage access, world enabled, distance, and not the hopper's source container.
 * It then either adds one fuel link or links each material in the session to the clicked storage.
 * Limits come from config defaults, overridden by numbered permissions. Every message goes through
 * sendMessage, which prefers the message service text and falls back to the colored literal.
 */
package net.norvolio.improvedhoppers.listener;

import java.util.Locale;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.FilterMenu;
import net.norvolio.improvedhoppers.gui.HopperMainMenu;
import net.norvolio.improvedhoppers.gui.LinkSessions;
import net.norvolio.improvedhoppers.model.FurnaceSlot;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.util.ContainerNameCompat;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.Items;
import net.norvolio.improvedhoppers.util.Limits;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.PlayerCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissionAttachmentInfo;

// Handles clicks during link sessions
public class LinkSessionListener implements Listener {

    /**
     * May be null, in which case messageService() looks the plugin's service up again each time a
     * message is sent.
     */
    private final MessageService messages;

    public LinkSessionListener() {
        // If the plugin instance is not available yet, null is stored and the lookup is deferred
        // to send time.
        this(ImprovedHoppers.get() != null ? ImprovedHoppers.get().getMessageService() : null);
    }

    public LinkSessionListener(MessageService messages) {
        this.messages = messages;
    }

    @SuppressWarnings("deprecation")
    @EventHandler
    public void onWorldClick(PlayerInteractEvent e) {
        // Left-clicks and clicks on air pass through untouched, as do clicks from players without
        // a session (next lines).
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player p = e.getPlayer();
        LinkSessions.Session s = LinkSessions.get(p.getUniqueId());
        if (s == null) return;
        // Gracefully cancel if fuel session but power disabled
        if (s.fuel && !ImprovedHoppers.get().isPowerEnabled()) {
            sendMessage(p, "link-session.messages.fuel-disabled", "&cPower system is disabled.");
            // Clearing ends the fuel session, so later clicks do not repeat this message.
            LinkSessions.clear(p.getUniqueId());
            return;
        }
        // Require holding the Link Wand if wand mode is enabled
        boolean wand = LinkSessions.wandEnabled(p.getUniqueId());
        // In wand mode a click with any other item is ignored entirely; the event is not cancelled
        // and the block behaves normally.
        if (wand && !Items.isLinkWand(PlayerCompat.mainHandItem(p))) return;

        Block clicked = e.getClickedBlock();
        if (clicked == null) return;
        BlockState state = clicked.getState();
        // A block without an inventory is refused here, and the session stays open for another
        // click.
        if (InventoryUtils.getInventory(state) == null) {
            sendMessage(
                p,
                "link-session.messages.invalid-container",
                "&eThat\u2019s not a storage block. Right-click a chest/barrel/shulker, etc.",
                "block",
                clicked.getType()
            );
            return;
        }

        // Disallow clicking functional blocks themselves (not storages)
        Material blockType = clicked.getType();
        // These blocks have inventories, so they pass the check above and must be excluded by
        // type.
        if (blockType == Material.HOPPER || blockType == Material.DROPPER || blockType == Material.DISPENSER ||
            blockType == Material.FURNACE || MaterialCompat.isBlastFurnace(blockType) || MaterialCompat.isSmoker(blockType)) {
            sendMessage(
                p,
                "link-session.messages.disallowed-target",
                "&eYou can\u2019t link to that block.",
                "block",
                blockType
            );
            return;
        }

        // The block-aligned location is used for every comparison below and is the location stored
        // in the link.
        Location clickedLocation = LocationUtils.blockLocation(clicked.getLocation());
        if (clickedLocation == null) {
            return;
        }

        // For one half of a double chest this is the other half's location, otherwise null; it
        // becomes the link's secondary location and feeds the source check.
        Location secondaryLocation = findDoubleChestPartner(clicked);

        // Access check
        HopperNode node = s.node;
        // Losing access ends the session, whereas the distance and source failures below return
        // with the session still open.
        if (!node.canManage(p.getUniqueId(), p.hasPermission("improvedhoppers.admin"))) {
            sendMessage(
                p,
                "link-session.messages.no-access",
                "&cYou don\u2019t have access to manage that hopper.",
                combinePlaceholders(
                    createLocationPlaceholders(node.getLocation()),
                    "hopper",
                    node.getName()
                )
            );
            LinkSessions.clear(p.getUniqueId());
            return;
        }
        // World disabled?
        if (ImprovedHoppers.get().worldDisabled(clicked.getWorld())) {
            sendMessage(
                p,
                "link-session.messages.world-disabled",
                "&cImproved Hoppers is disabled in this world.",
                "world",
                clicked.getWorld() != null ? clicked.getWorld().getName() : ""
            );
            LinkSessions.clear(p.getUniqueId());
            return;
        }

        // Distance check for non-fuel links
        if (!s.fuel && !node.withinDistance(clickedLocation, s.maxDistance)) {
            sendMessage(
                p,
                "link-session.messages.target-too-far",
                "&cTarget is too far from the hopper (check link distance).",
                combinePlaceholders(
                    createLocationPlaceholders(clickedLocation),
                    "distance",
                    s.maxDistance
                )
            );
            return;
        }

        // The source container is the inventory block directly above the hopper; it is refused
        // even when only the other half of a double chest sits above it.
        if (!s.fuel && isSourceContainer(node, clickedLocation, secondaryLocation)) {
            sendMessage(
                p,
                "link-session.messages.source-container",
                "&cYou can\u2019t link filters to the hopper\u2019s source container.",
                combinePlaceholders(
                    createLocationPlaceholders(clickedLocation),
                    "hopper",
                    node.getName()
                )
            );
            return;
        }

        // Handle fuel-chest linking first
        if (s.fuel) {
            // If configured, validate the chest's custom name matches the configured fuel chest item name
            String fuelName = ImprovedHoppers.get().getFuelChestItemName();
            if (fuelName != null) {
                String name = ContainerNameCompat.getCustomName(state);
                // Color codes are stripped from both names, so a name that differs only in colors
                // still matches; cancelling keeps the chest from opening on a failed match.
                if (name == null || !ChatColor.stripColor(name).equals(ChatColor.stripColor(fuelName))) {
                    e.setCancelled(true);
                    sendMessage(
                        p,
                        "link-session.messages.invalid-fuel-chest",
                        "&cThat chest isn\u2019t a Fuel Chest.",
                        "expected_name",
                        fuelName,
                        "container_name",
                        name == null ? "" : name
                    );
                    return;
                }
            }
            // enforce fuel link limit permission
            int limit = getFuelLinkLimit(p);
            // A negative limit means no cap; with a limit of 3 and three fuel links already
            // present, the fourth is refused.
            if (limit >= 0 && node.getFuelLinks().size() >= limit) {
                sendMessage(
                    p,
                    "link-session.messages.fuel-limit",
                    "&cReached fuel chest link limit (&f" + limit + "&c).",
                    "limit",
                    limit,
                    "current",
                    node.getFuelLinks().size()
                );
                return;
            }
            // Verify link distance specifically for fuel chests
            int distance = getFuelLinkDistance(p);
            if (!node.withinDistance(clickedLocation, distance)) {
                sendMessage(
                    p,
                    "link-session.messages.fuel-distance",
                    "&cFuel chest is too far from the hopper.",
                    combinePlaceholders(
                        createLocationPlaceholders(clickedLocation),
                        "distance",
                        distance
                    )
                );
                // The session stays open, so a nearer chest can be clicked.
                return;
            }
            // The link carries both halves of a double chest through the secondary location.
            Link link = new Link(LinkType.FUEL, clickedLocation, secondaryLocation, FurnaceSlot.INPUT);
            node.addFuelLink(link);
            // Cancelling stops the chest's own inventory from opening over the follow-up menu.
            e.setCancelled(true);
            String locationText = formatLocation(clickedLocation);
            sendMessage(
                p,
                "link-session.messages.fuel-linked",
                "&aLinked hopper to &6fuel chest &7@ " + locationText,
                combinePlaceholders(
                    createLocationPlaceholders(clickedLocation),
                    "link_type",
                    "fuel chest",
                    "link_type_key",
                    LinkType.FUEL.name().toLowerCase(Locale.ROOT)
                )
            );
            // In wand mode the session stays open so more chests can be linked without restarting.
            if (!wand) {
                LinkSessions.clear(p.getUniqueId());
                HopperMainMenu.open(p, node);
            }
            return;
        }

        // Allow 0..n filters to be attached to one storage (or a fuel chest by name)
        LinkType lt = LinkType.STORAGE;
        String fuelName = ImprovedHoppers.get().getFuelChestItemName();
        if (fuelName != null) {
            String name = ContainerNameCompat.getCustomName(state);
            // Unlike the fuel-session check above, this match is exact, colors included, and only
            // changes the link type.
            if (name != null && name.equals(fuelName)) lt = LinkType.FUEL;
        }

        int linkLimit = getLinkLimit(p);
        int filterLimit = getFilterLimit(p);

        int success = 0;
        int skipped = 0;
        // Each material is tried on its own; a refusal is counted as skipped and does not stop the
        // rest.
        for (Material mat : s.materials) {
            boolean newMaterial = !node.getFilters().containsKey(mat);
            // A new material is refused once the node already holds filterLimit filters. A
            // material that already has a filter only faces addLink's per-material limit, so with
            // a limit of 5 and five filters held, a new material is skipped while an existing one
            // may still gain a link.
            if (newMaterial && filterLimit >= 0 && node.getFilters().size() >= filterLimit) {
                skipped++;
                continue;
            }
            Link link = new Link(lt, clickedLocation, secondaryLocation, FurnaceSlot.INPUT);
            // A false result from addLink is counted as skipped, for whatever reason addLink
            // refused.
            if (!node.addLink(mat, link, linkLimit)) {
                skipped++;
                continue;
            }
            success++;
        }
        // Cancelled even when nothing was linked, so the clicked container never opens during a
        // session.
        e.setCancelled(true);
        if (success > 0) {
            String linkTypeDisplay = (lt == LinkType.FUEL) ? "fuel chest" : "storage";
            String linkTypeKey = lt.name().toLowerCase(Locale.ROOT);
            String locationText = formatLocation(clickedLocation);
            // filter_word and, below, verb let message templates pluralize without their own
            // logic.
            String filterWord = (success == 1 ? "filter" : "filters");
            sendMessage(
                p,
                "link-session.messages.filters-linked",
                "&aLinked &e" + success + " &afilter" + (success == 1 ? "" : "s") + " to &6" + linkTypeDisplay + " &7@ "
                    + locationText,
                combinePlaceholders(
                    createLocationPlaceholders(clickedLocation),
                    "count",
                    success,
                    "filter_word",
                    filterWord,
                    "link_type",
                    linkTypeDisplay,
                    "link_type_key",
                    linkTypeKey
                )
            );
            if (skipped > 0) {
                String skippedFilterWord = (skipped == 1 ? "filter" : "filters");
                String skippedVerb = (skipped == 1 ? "was" : "were");
                sendMessage(
                    p,
                    "link-session.messages.filters-skipped",
                    "&e" + skipped + " filter" + (skipped == 1 ? " was" : "s were") + " skipped (limit reached).",
                    "count",
                    skipped,
                    "filter_word",
                    skippedFilterWord,
                    "verb",
                    skippedVerb
                );
            }
        } else {
            // Also reached when the session holds no materials at all.
            sendMessage(
                p,
                "link-session.messages.no-filters-linked",
                "&eNo filters were linked (limits reached)."
            );
        }
        // Outside wand mode the session ends after this click, whether or not anything was linked.
        if (!wand) {
            LinkSessions.clear(p.getUniqueId());
            // If exactly one filter, open it directly for convenience
            if (s.materials.size() == 1) {
                Material m = s.materials.iterator().next();
                FilterMenu.open(p, node, m);
            } else if (!s.materials.isEmpty()) {
                HopperMainMenu.open(p, node, s.materials.iterator().next());
            } else {
                HopperMainMenu.open(p, node);
            }
        }
    }

    /**
     * Looks up the message at path, passing placeholders only when there are any; they alternate
     * key and value. A missing service, a blank path or a blank result falls back to the colored
     * fallback, and when that is blank too nothing is sent.
     */
    private void sendMessage(Player player, String path, String fallback, Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = null;
        MessageService service = messageService();
        if (service != null && path != null && !path.trim().isEmpty()) {
            value = (placeholders == null || placeholders.length == 0)
                ? service.get(path)
                : service.get(path, placeholders);
        }
        if (value == null || value.trim().isEmpty()) {
            if (fallback == null || fallback.trim().isEmpty()) {
                return;
            }
            value = Text.color(fallback);
        }
        player.sendMessage(value);
    }

    /**
     * The service given to the constructor wins; otherwise the plugin is asked on every call.
     */
    private MessageService messageService() {
        if (messages != null) {
            return messages;
        }
        ImprovedHoppers plugin = ImprovedHoppers.get();
        return plugin != null ? plugin.getMessageService() : null;
    }

    /**
     * Appends two key/value arrays, base first: 10 location entries plus 2 give 12. When one side
     * is empty the other array is returned as is, not copied.
     */
    private Object[] combinePlaceholders(Object[] base, Object... additional) {
        boolean baseEmpty = base == null || base.length == 0;
        boolean addEmpty = additional == null || additional.length == 0;
        if (baseEmpty && addEmpty) {
            return new Object[0];
        }
        if (baseEmpty) {
            return additional == null ? new Object[0] : additional;
        }
        if (addEmpty) {
            return base;
        }
        Object[] combined = new Object[base.length + additional.length];
        System.arraycopy(base, 0, combined, 0, base.length);
        System.arraycopy(additional, 0, combined, base.length, additional.length);
        return combined;
    }

    /**
     * Always yields the same five pairs, with blanks and zeros for a null location, so templates
     * can rely on every key being present.
     */
    private Object[] createLocationPlaceholders(Location location) {
        if (location == null) {
            return new Object[]{
                "location", "",
                "world", "",
                "x", 0,
                "y", 0,
                "z", 0
            };
        }
        String worldName = location.getWorld() != null ? location.getWorld().getName() : "";
        return new Object[]{
            "location", formatLocation(location),
            "world", worldName,
            "x", location.getBlockX(),
            "y", location.getBlockY(),
            "z", location.getBlockZ()
        };
    }

    private String formatLocation(Location location) {
        if (location == null) {
            return "";
        }
        // A block at x 10, y 64, z -3 gives "10,64,-3".
        return location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * The config default (falling back to the older key, then 3) is replaced by the highest
     * granted improvedhoppers.fuelstorage.limit.N found scanning down from max, then clamped to
     * max. With default 3, max 8 and limit.5 granted the result is 5; with no permission it is 3;
     * a default of 10 with max 8 gives 8.
     */
    private int getFuelLinkLimit(Player p) {
        // Config default and optional hard max
        int def = ImprovedHoppers.get().getConfig().getInt(
            "general.hopper.fuelchest.linkLimit.default",
            ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.defaultLimit", 3)
        );
        int max = ImprovedHoppers.get().getConfig().getInt(
            "general.hopper.fuelchest.linkLimit.max",
            ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.maxLimit", 8)
        );
        int limit = def;
        // A negative max leaves the scan bounded by Limits.PERMISSION_CAP and skips the final
        // clamp.
        int upper = (max >= 0 ? max : Limits.PERMISSION_CAP);
        // Scan from upper down to 0 for the highest granted value
        for (int i = upper; i >= 0; i--) {
            if (p.hasPermission("improvedhoppers.fuelstorage.limit." + i)) {
                limit = i;
                break;
            }
        }
        if (max >= 0 && limit > max) {
            limit = max;
        }
        return limit;
    }

    /**
     * Same scheme as the fuel limit, with defaults 64 and 256 and a scan ceiling of 10000 when max
     * is negative. Granting distance.100 with max 256 gives 100, and granting distance.300 is
     * never found, because the scan starts at 256.
     */
    private int getFuelLinkDistance(Player p) {
        // Default link distance for fuel chests and optional max cap
        int def = ImprovedHoppers.get().getConfig().getInt(
            "general.hopper.fuelchest.linkDistance.default",
            ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.defaultDistance", 64)
        );
        int max = ImprovedHoppers.get().getConfig().getInt(
            "general.hopper.fuelchest.linkDistance.max",
            ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.maxDistance", 256)
        );
        int dist = def;
        int upper = (max >= 0 ? max : 10000);
        // Check permissions from high to low to find the largest allowed distance
        for (int i = upper; i >= 0; i--) {
            if (p.hasPermission("improvedhoppers.fuelstorage.distance." + i)) {
                dist = i;
                break;
            }
        }
        if (max >= 0 && dist > max) {
            dist = max;
        }
        return dist;
    }

    /**
     * Unlike the countdown scans, this reads the suffix of every effective permission, so any
     * number is seen and non-numeric suffixes are ignored. With limit.filter.10 and
     * limit.filter.25 granted the result is 25; granting limit.filter.0 yields 0, which blocks
     * every new filter.
     */
    private int getFilterLimit(Player p) {
        // Global default from config (-1 unlimited)
        int limit = ImprovedHoppers.get().getConfig().getInt("general.limits.filterLimit", -1);
        // Highest matching permission improvedhoppers.limit.filter.X overrides
        int highest = -1;
        for (PermissionAttachmentInfo info : p.getEffectivePermissions()) {
            String perm = info.getPermission();
            // A permission set to false does not count.
            if (perm.startsWith("improvedhoppers.limit.filter.") && info.getValue()) {
                try {
                    int val = Integer.parseInt(perm.substring("improvedhoppers.limit.filter.".length()));
                    if (val > highest) {
                        highest = val;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (highest >= 0) {
            limit = highest;
        }
        return limit;
    }

    private int getLinkLimit(Player p) {
        // Global default from config (-1 unlimited)
        int limit = ImprovedHoppers.get().getConfig().getInt("general.limits.linksPerMaterial", -1);
        // Highest matching permission improvedhoppers.limit.links.X overrides
        for (int i = Limits.PERMISSION_CAP; i >= 0; i--) {
            if (p.hasPermission("improvedhoppers.limit.links." + i)) {
                limit = i;
                break;
            }
        }
        return limit; // may be -1 to indicate unlimited
    }

    /**
     * Returns the other half's block location when the clicked block is one side of a double
     * chest, by matching it against the left and right halves. Single chests, non-chest blocks and
     * halves that match neither side give null.
     */
    private Location findDoubleChestPartner(Block clicked) {
        if (clicked == null) {
            return null;
        }
        BlockState state = clicked.getState();
        if (!(state instanceof Chest)) {
            return null;
        }
        Chest chest = (Chest) state;
        InventoryHolder holder = chest.getInventory().getHolder();
        if (!(holder instanceof DoubleChest)) {
            return null;
        }
        DoubleChest doubleChest = (DoubleChest) holder;
        Location clickedLocation = LocationUtils.blockLocation(clicked.getLocation());
        Chest left = holderAsChest(doubleChest.getLeftSide());
        Chest right = holderAsChest(doubleChest.getRightSide());
        Location leftLoc = left != null ? LocationUtils.blockLocation(left.getLocation()) : null;
        Location rightLoc = right != null ? LocationUtils.blockLocation(right.getLocation()) : null;
        if (LocationUtils.sameBlock(leftLoc, clickedLocation)) {
            return rightLoc;
        }
        if (LocationUtils.sameBlock(rightLoc, clickedLocation)) {
            return leftLoc;
        }
        return null;
    }

    /**
     * True only when the block above the hopper holds an inventory and is either the clicked block
     * or the clicked chest's partner half.
     */
    private boolean isSourceContainer(HopperNode node, Location clickedLocation, Location secondaryLocation) {
        if (node == null || clickedLocation == null) {
            return false;
        }
        Location hopperLocation = node.getLocation();
        // Without a world the hopper's block cannot be fetched, so the check is treated as not
        // matching.
        if (hopperLocation == null || hopperLocation.getWorld() == null) {
            return false;
        }
        Block above = hopperLocation.getBlock().getRelative(BlockFace.UP);
        if (above == null) {
            return false;
        }
        if (InventoryUtils.getInventory(above.getState()) == null) {
            return false;
        }
        Location aboveLocation = LocationUtils.blockLocation(above.getLocation());
        if (LocationUtils.sameBlock(aboveLocation, clickedLocation)) {
            return true;
        }
        return secondaryLocation != null && LocationUtils.sameBlock(aboveLocation, secondaryLocation);
    }

    /**
     * A double chest side that is not a Chest yields null, and the partner lookup then finds no
     * match on that side.
     */
    private Chest holderAsChest(InventoryHolder holder) {
        return holder instanceof Chest ? (Chest) holder : null;
    }
}
