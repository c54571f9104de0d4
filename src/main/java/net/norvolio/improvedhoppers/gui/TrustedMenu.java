/*
 * Lists a hopper node's trusted players as heads in a 27-slot menu, seven per page, and lets the
 * viewer change them. open refreshes the node's trust slot limit for the player and builds the
 * menu, which renders once in its constructor. render rebuilds the whole inventory from
 * node.getTrusted() and the current page, and records which player sits in which slot. onClick
 * receives slots from outside and uses that record to untrust on right click or toggle the role on
 * left click, marking the node dirty and rendering again. The add button hands off to a
 * TrustSessions chat session, and back opens SettingsMenu.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.Limits;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class TrustedMenu implements InventoryHolder {
    private static final int SIZE = 27;
    /**
     * The bottom row holds add, info and back, and the ends of the middle row hold the page arrows
     * at 9 and 17, with the player heads between them.
     */
    private static final int BTN_ADD = 18;
    private static final int BTN_INFO = 19;
    private static final int BTN_BACK = 26;
    private static final int BTN_PREV = 9;
    private static final int BTN_NEXT = 17;

    private static final int[] TRUSTED_SLOTS = new int[]{10,11,12,13,14,15,16};

    /**
     * Shared template; pane() clones it for each slot so that placed items never share one stack.
     */
    private static final ItemStack BLUE_PANE = MaterialCompat.coloredPane(DyeColor.BLUE);

    private final HopperNode node;
    private final Inventory inv;
    /**
     * Maps slot to player UUID for the heads drawn by the latest render; clicks on other slots
     * find nothing here.
     */
    private final Map<Integer, UUID> trustedMap = new HashMap<>();
    /**
     * Zero-based page index, kept within 0..getMaxPage by the arrow and untrust handlers.
     */
    private int page = 0;
    private final MessageService messages;

    private TrustedMenu(HopperNode node) {
        this.node = node;
        this.messages = ImprovedHoppers.get().getMessageService();
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        String suffix;
        if (node.getName() != null && !node.getName().trim().isEmpty()) {
            // Named hoppers get a title that includes the name, passed both in the fallback and as
            // the hopper_name placeholder.
            suffix = messageOrFallback("trusted-menu.title.named", "&7- &9Trusted Players: " + node.getName(), "hopper_name", node.getName());
        } else {
            suffix = messageOrFallback("trusted-menu.title.default", "&7- &9Trusted Players");
        }
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            title = title + " " + suffix;
        }
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    public static void open(Player p, HopperNode node) {
        // The limit is refreshed before rendering so that the add button shows this player's
        // current limit.
        node.setTrustSlots(Limits.getTrustLimit(p));
        TrustedMenu m = new TrustedMenu(node);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6F, 1.35F);
    }

    @Override
    public Inventory getInventory() { return inv; }

    private void render() {
        trustedMap.clear();
        // Filling every slot with a blank pane first clears heads and arrows left from an earlier
        // render.
        for (int i=0;i<SIZE;i++) inv.setItem(i, pane(BLUE_PANE));

        // The page is sliced from a copy of the entries in getTrusted()'s iteration order.
        // Example: with 10 trusted players on page 1, startIndex is 7 and endIndex is min(14, 10)
        // = 10, so three heads go to slots 10, 11 and 12.
        List<Map.Entry<UUID, HopperNode.HopperRole>> list = new ArrayList<>(node.getTrusted().entrySet());
        int startIndex = page * TRUSTED_SLOTS.length;
        int endIndex = Math.min(startIndex + TRUSTED_SLOTS.length, list.size());
        int idx = 0;

        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<UUID, HopperNode.HopperRole> en = list.get(i);
            UUID u = en.getKey();
            HopperNode.HopperRole role = en.getValue();
            OfflinePlayer op = Bukkit.getOfflinePlayer(u);
            // Falls back to the UUID string when the server has no name for that player.
            String playerName = op != null && op.getName() != null ? op.getName() : u.toString();
            String roleName = role.name().toLowerCase();
            ItemStack it = MaterialCompat.playerHeadItem();
            String displayName = messageOrFallback("trusted-menu.player-entry.name", "&e" + playerName,
                "player", playerName,
                "role", roleName,
                "current", node.getTrusted().size(),
                "limit", node.getTrustSlots());
            List<String> lore = messageListOrFallback("trusted-menu.player-entry.lore",
                Arrays.asList("&eRole: &f" + roleName, "&7Left-Click: toggle role", "&cRight-Click: untrust"),
                "player", playerName,
                "role", roleName,
                "current", node.getTrusted().size(),
                "limit", node.getTrustSlots());

            ItemMeta meta = it.getItemMeta();
            // Only skull meta can carry the owning player, and other meta still gets the name and
            // lore. The name and lore here are already resolved and are not run through Text.color
            // again.
            if (meta instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                if (op != null) {
                    skullMeta.setOwningPlayer(op);
                }
                skullMeta.setDisplayName(displayName);
                skullMeta.setLore(lore);
                it.setItemMeta(skullMeta);
            } else if (meta != null) {
                meta.setDisplayName(displayName);
                meta.setLore(lore);
                it.setItemMeta(meta);
            }

            // idx restarts at 0 for each page and at most seven entries are taken, so it stays
            // within TRUSTED_SLOTS.
            int slot = TRUSTED_SLOTS[idx++];
            inv.setItem(slot, it);
            trustedMap.put(slot, u);
        }

        // Page numbers shown to players are one-based; in the example above this is page 2 of 2.
        int currentPage = page + 1;
        int totalPages = getMaxPage() + 1;
        // Previous appears only after the first page, and next only when entries remain past this
        // page; otherwise those slots keep their filler panes.
        if (page > 0) {
            inv.setItem(BTN_PREV, icon(Material.ARROW,
                messageOrFallback("trusted-menu.pagination.previous.name", "&aPrevious Page",
                    "current", currentPage,
                    "total", totalPages),
                messageListOrFallback("trusted-menu.pagination.previous.lore",
                    Collections.singletonList("&7Show previous players"),
                    "current", currentPage,
                    "total", totalPages)));
        }
        if (endIndex < list.size()) {
            inv.setItem(BTN_NEXT, icon(Material.ARROW,
                messageOrFallback("trusted-menu.pagination.next.name", "&aNext Page",
                    "current", currentPage,
                    "total", totalPages),
                messageListOrFallback("trusted-menu.pagination.next.lore",
                    Collections.singletonList("&7Show more players"),
                    "current", currentPage,
                    "total", totalPages)));
        }

        // Remaining and limit come from the node, using the limit that open last set.
        int remaining = node.getRemainingTrustSlots();
        int limit = node.getTrustSlots();
        int currentTrusted = node.getTrusted().size();
        inv.setItem(BTN_ADD, icon(Material.NAME_TAG,
            messageOrFallback("trusted-menu.buttons.add.name", "&aAdd Trusted Player"),
            messageListOrFallback("trusted-menu.buttons.add.lore",
                Arrays.asList("&7Trust slots: &f" + remaining + "&7/&f" + limit, "&7Click to enter name"),
                "current", currentTrusted,
                "remaining", remaining,
                "limit", limit)));
        inv.setItem(BTN_INFO, icon(Material.PAPER,
            messageOrFallback("trusted-menu.buttons.info.name", "&bRole Info"),
            messageListOrFallback("trusted-menu.buttons.info.lore",
                Arrays.asList("&7Roles:", "&f- view: access hopper contents", "&f- manage: full configuration"))));
        inv.setItem(BTN_BACK, icon(Material.BARRIER,
            messageOrFallback("trusted-menu.buttons.back.name", "&cBack"),
            messageListOrFallback("trusted-menu.buttons.back.lore", Collections.emptyList())));
    }

    public void onClick(Player p, int slot, boolean right) {
        if (slot == BTN_BACK) { SettingsMenu.open(p, node); return; }
        if (slot == BTN_ADD) {
            // Adding is refused with a message when no trust slots remain. Otherwise a chat
            // session starts and the menu closes so the player can type.
            if (node.getRemainingTrustSlots() <= 0) {
                sendMessage(p, "trusted-menu.messages.limit-reached",
                    "&cReached trusted limit (&f" + node.getTrusted().size() + "&c/&f" + node.getTrustSlots() + "&c).",
                    "current", node.getTrusted().size(),
                    "limit", node.getTrustSlots());
                return;
            }
            TrustSessions.start(p, node); p.closeInventory(); return;
        }
        // The info button only displays role help.
        if (slot == BTN_INFO) { return; }
        if (slot == BTN_PREV) { if (page > 0) { page--; render(); } return; }
        if (slot == BTN_NEXT) { int max = getMaxPage(); if (page < max) { page++; render(); } return; }

        UUID target = trustedMap.get(slot);
        if (target != null) {
            // Right click removes the player; left click toggles the role.
            if (right) {
                node.getTrusted().remove(target);
                node.markDirty();
                OfflinePlayer op = Bukkit.getOfflinePlayer(target);
                String targetName = op != null && op.getName() != null ? op.getName() : target.toString();
                sendMessage(p, "trusted-menu.messages.untrusted",
                    "&eUntrusted &f" + targetName,
                    "player", targetName,
                    "current", node.getTrusted().size(),
                    "limit", node.getTrustSlots());
                // Removing the last head on a page moves back one page. Example: with 8 trusted
                // players and page 1 showing one head, 7 remain after removal, getMaxPage gives (7
                // - 1) / 7 = 0, and page drops to 0.
                int max = getMaxPage(); if (page > max) page = max;
                render();
            } else {
                HopperNode.HopperRole current = node.getTrusted().get(target);
                // MANAGE becomes VIEW, and any other value, including a missing one, becomes
                // MANAGE.
                HopperNode.HopperRole next = current == HopperNode.HopperRole.MANAGE ? HopperNode.HopperRole.VIEW : HopperNode.HopperRole.MANAGE;
                node.getTrusted().put(target, next);
                node.markDirty();
                OfflinePlayer op = Bukkit.getOfflinePlayer(target);
                String targetName = op != null && op.getName() != null ? op.getName() : target.toString();
                String roleName = next.name().toLowerCase();
                sendMessage(p, "trusted-menu.messages.role-set",
                    "&eSet role of &f" + targetName + " &eto &f" + roleName,
                    "player", targetName,
                    "role", roleName,
                    "current", node.getTrusted().size(),
                    "limit", node.getTrustSlots());
                render();
            }
        }
    }

    private int getMaxPage() {
        // Gives the last zero-based page index: 7 players give 6 / 7 = 0 and 8 players give 1. An
        // empty list gives -1 / 7 = 0 because integer division truncates toward zero, and max
        // keeps the result at least 0.
        return Math.max(0, (node.getTrusted().size() - 1) / TRUSTED_SLOTS.length);
    }

    private ItemStack pane(ItemStack base) {
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        // A single space hides the pane's default name.
        im.setDisplayName(" ");
        it.setItemMeta(im);
        return it;
    }

    private ItemStack icon(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(Text.color(name));
        if (lore != null && !lore.isEmpty()) im.setLore(lore.stream().map(Text::color).collect(Collectors.toList()));
        it.setItemMeta(im);
        return it;
    }

    /**
     * A null or blank path skips the lookup, and placeholders are used only when pairs are given.
     * A blank or null message falls back to the colored fallback, or to the empty string when
     * there is none.
     */
    private String messageOrFallback(String path, String fallback, Object... placeholders) {
        if (messages != null && path != null && !path.trim().isEmpty()) {
            String value = (placeholders != null && placeholders.length != 0)
                ? messages.get(path, placeholders)
                : messages.get(path);
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        if (fallback == null) {
            return "";
        }
        return Text.color(fallback);
    }

    /**
     * Returns a non-empty message list, else each fallback line colored, else an empty list.
     */
    private List<String> messageListOrFallback(String path, List<String> fallback, Object... placeholders) {
        if (messages != null && path != null && !path.trim().isEmpty()) {
            List<String> list = (placeholders != null && placeholders.length != 0)
                ? messages.getList(path, placeholders)
                : messages.getList(path);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        if (fallback != null && !fallback.isEmpty()) {
            return fallback.stream().map(Text::color).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Sends nothing for a null player, or when both the message and the fallback resolve to blank.
     */
    private void sendMessage(Player player, String path, String fallback, Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = messageOrFallback(path, fallback, placeholders);
        if (value != null && !value.trim().isEmpty()) {
            player.sendMessage(value);
        }
    }
}
