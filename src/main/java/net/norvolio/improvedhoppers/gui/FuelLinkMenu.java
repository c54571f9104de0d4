/*
 * Builds a 27-slot menu listing a hopper node's fuel links and lets the player start a new fuel
 * link or remove an existing one. open refuses to show the menu when power is off. render paints
 * every slot blue, then lays link icons across the middle row and adds the two buttons. Clicking a
 * link icon removes that link straight away, marks the node dirty and redraws. The link limit and
 * the distance shown come from numbered permissions, capped by config maximums.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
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
import org.bukkit.inventory.meta.ItemMeta;

public class FuelLinkMenu implements InventoryHolder {
    private static final int SIZE = 27;
    /**
     * Seven middle-row slots, so at most seven links are shown or removable from this menu.
     */
    private static final int[] LINK_SLOTS = new int[] {10, 11, 12, 13, 14, 15, 16};
    private static final int BTN_LINK_FUEL = 22;
    private static final int BTN_BACK = 26;

    /**
     * One shared template, which pane clones for each slot so it is never changed itself.
     */
    private static final ItemStack BLUE_PANE = MaterialCompat.coloredPane(DyeColor.BLUE);

    private final HopperNode node;
    private final MessageService messages;
    private final Inventory inv;

    private FuelLinkMenu(HopperNode node) {
        this.node = node;
        this.messages = ImprovedHoppers.get().getMessageService();
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        String suffix = messages != null ? messages.get("fuel-link-menu.title") : null;
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            title = title + " " + suffix;
        }
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    public static void open(Player p, HopperNode node) {
        // Power is checked before the menu is built. When it is off, the player gets only the
        // message, and only if it is not blank.
        if (!ImprovedHoppers.get().isPowerEnabled()) {
            MessageService service = ImprovedHoppers.get().getMessageService();
            String message = service != null ? service.get("fuel-link-menu.messages.power-disabled") : null;
            if (message != null && !message.trim().isEmpty()) {
                p.sendMessage(message);
            }
            return;
        }
        FuelLinkMenu m = new FuelLinkMenu(node);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    private void render() {
        // Every slot is overwritten with a pane first, so no separate clear is needed before icons
        // are placed.
        for (int i = 0; i < SIZE; i++) {
            inv.setItem(i, pane(BLUE_PANE));
        }

        List<Link> links = node.getFuelLinks();
        int idx = 0;
        for (Link link : links) {
            if (idx >= LINK_SLOTS.length) break;
            inv.setItem(LINK_SLOTS[idx++], linkIcon(link));
        }
        // With no links, a book fills the first link slot. Clicking it does nothing because index
        // 0 is not below a size of 0.
        if (links.isEmpty()) {
            inv.setItem(LINK_SLOTS[0], icon(Material.BOOK,
                    message("fuel-link-menu.buttons.placeholder.name"),
                    messageList("fuel-link-menu.buttons.placeholder.lore")));
        }

        inv.setItem(BTN_LINK_FUEL, icon(Material.BLAZE_ROD,
                message("fuel-link-menu.buttons.link-fuel.name"),
                messageList("fuel-link-menu.buttons.link-fuel.lore")));
        inv.setItem(BTN_BACK, icon(Material.BARRIER,
                message("fuel-link-menu.buttons.back.name"),
                messageList("fuel-link-menu.buttons.back.lore")));
    }

    public void onClick(Player p, int slot) {
        if (slot == BTN_BACK) {
            SettingsMenu.open(p, node);
            return;
        }
        // Power is checked again at click time. When it is off, slot 22 falls through to the
        // link-slot lookup, which ignores it.
        if (slot == BTN_LINK_FUEL && ImprovedHoppers.get().isPowerEnabled()) {
            int limit = getFuelLinkLimit(p);
            // A negative limit means no limit. For example, with a limit of 3 and 3 links already,
            // a new link is refused.
            if (limit >= 0 && node.getFuelLinks().size() >= limit) {
                sendMessage(p, "fuel-link-menu.messages.limit-reached", "limit", limit);
                return;
            }
            // The distance is used here only in the message, where a negative value reads as any.
            int distance = getFuelLinkDistance(p);
            LinkSessions.startFuelLink(p.getUniqueId(), node, HopperMenu.SESSION_TTL_MS);
            p.closeInventory();
            sendMessage(p, "fuel-link-menu.messages.link-mode", "distance", distance < 0 ? "any" : distance);
            String titleMain = message("fuel-link-menu.titles.link-mode.main");
            String titleSub = message("fuel-link-menu.titles.link-mode.subtitle");
            TitleCompat.sendTitle(p, titleMain, titleSub, 10, 40, 10);
            return;
        }

        // Finds which link slot was clicked. Any other slot leaves idx at -1 and is ignored.
        int idx = -1;
        for (int i = 0; i < LINK_SLOTS.length; i++) {
            if (slot == LINK_SLOTS[i]) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return;
        List<Link> links = node.getFuelLinks();
        if (idx >= links.size()) return;
        // Removes by index from the node's fuel link list. Unlike filter changes, no undo entry is
        // recorded.
        Link removed = links.remove(idx);
        node.markDirty();
        // Links with no world name get the shorter message without coordinates.
        if (removed.getWorldName() != null) {
            sendMessage(p, "fuel-link-menu.messages.unlinked-with-location",
                    "world", removed.getWorldName(),
                    "x", removed.getX(),
                    "y", removed.getY(),
                    "z", removed.getZ());
        } else {
            sendMessage(p, "fuel-link-menu.messages.unlinked");
        }
        render();
    }

    private ItemStack pane(ItemStack base) {
        // Clones so the shared template keeps its own meta. The single-space name gives the pane a
        // blank label.
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(" ");
        it.setItemMeta(im);
        return it;
    }

    private ItemStack icon(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        // A blank name becomes a single space so the item still gets a set display name.
        String displayName = (name == null || name.trim().isEmpty()) ? " " : name;
        im.setDisplayName(Text.color(displayName));
        if (lore != null && !lore.isEmpty()) {
            // Blank lore lines are dropped before coloring, and lore is set only if any line
            // remains.
            List<String> colored = lore.stream()
                    .filter(line -> line != null && !line.trim().isEmpty())
                    .map(Text::color)
                    .collect(Collectors.toList());
            if (!colored.isEmpty()) im.setLore(colored);
        }
        it.setItemMeta(im);
        return it;
    }

    /**
     * Builds lore from the location line or the no-location line, then the remove hint, skipping
     * any that are blank.
     */
    private ItemStack linkIcon(Link link) {
        List<String> lore = new ArrayList<>();
        if (link.getWorldName() != null) {
            String location = message("fuel-link-menu.link-icon.lore.has-location",
                    "world", link.getWorldName(),
                    "x", link.getX(),
                    "y", link.getY(),
                    "z", link.getZ());
            if (!location.trim().isEmpty()) lore.add(location);
        } else {
            String noLocation = message("fuel-link-menu.link-icon.lore.no-location");
            if (!noLocation.trim().isEmpty()) lore.add(noLocation);
        }
        String remove = message("fuel-link-menu.link-icon.lore.remove");
        if (!remove.trim().isEmpty()) lore.add(remove);
        String name = message("fuel-link-menu.link-icon.name");
        return icon(Material.COAL, name, lore);
    }

    /**
     * The default and max each read the linkLimit key, falling back to the older fuelStorage key
     * and then to 3 and 8. The highest limit.N permission from the max down to 0 wins, otherwise
     * the default stays. For example, with max 8 and permissions limit.5 and limit.10, the scan
     * starts at 8 and returns 5.
     */
    private int getFuelLinkLimit(Player p) {
        int def = ImprovedHoppers.get().getConfig().getInt(
                "general.hopper.fuelchest.linkLimit.default",
                ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.defaultLimit", 3)
        );
        int max = ImprovedHoppers.get().getConfig().getInt(
                "general.hopper.fuelchest.linkLimit.max",
                ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.maxLimit", 8)
        );
        int limit = def;
        // A negative max scans up to 1000 and removes the final cap.
        int upper = max >= 0 ? max : 1000;
        for (int i = upper; i >= 0; i--) {
            if (p.hasPermission("improvedhoppers.fuelstorage.limit." + i)) {
                limit = i;
                break;
            }
        }
        // Caps only values above the max. A negative default with no permission stays negative,
        // which means no limit.
        if (max >= 0 && limit > max) limit = max;
        return limit;
    }

    /**
     * Works like the limit lookup, with defaults of 64 and 256 and a scan ceiling of 10000 when
     * the max is negative. For example, with max 256 and no distance permission, a default of 300
     * is capped to 256.
     */
    private int getFuelLinkDistance(Player p) {
        int def = ImprovedHoppers.get().getConfig().getInt(
                "general.hopper.fuelchest.linkDistance.default",
                ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.defaultDistance", 64)
        );
        int max = ImprovedHoppers.get().getConfig().getInt(
                "general.hopper.fuelchest.linkDistance.max",
                ImprovedHoppers.get().getConfig().getInt("general.hopper.fuelchest.fuelStorage.maxDistance", 256)
        );
        int dist = def;
        int upper = max >= 0 ? max : 10000;
        for (int i = upper; i >= 0; i--) {
            if (p.hasPermission("improvedhoppers.fuelstorage.distance." + i)) {
                dist = i;
                break;
            }
        }
        if (max >= 0 && dist > max) dist = max;
        return dist;
    }

    private String message(String path, Object... placeholders) {
        // A null or blank path also gives empty text, so callers never need to check for null.
        if (messages == null || path == null || path.trim().isEmpty()) return "";
        String value = placeholders != null && placeholders.length != 0
                ? messages.get(path, placeholders)
                : messages.get(path);
        return value != null ? value : "";
    }

    private List<String> messageList(String path, Object... placeholders) {
        if (messages == null || path == null || path.trim().isEmpty()) return Collections.emptyList();
        List<String> list = placeholders != null && placeholders.length != 0
                ? messages.getList(path, placeholders)
                : messages.getList(path);
        return list != null ? list : Collections.emptyList();
    }

    private void sendMessage(Player player, String path, Object... placeholders) {
        if (player == null) return;
        String value = message(path, placeholders);
        // Blank messages are not sent, so a message can be turned off by leaving its text blank.
        if (!value.trim().isEmpty()) {
            player.sendMessage(value);
        }
    }
}
