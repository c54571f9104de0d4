/*
 * A 27-slot chest menu shows one link, picked by material and by its position in the node's filter
 * list for that material. It offers buttons to open the linked container, change the link type,
 * toggle or buy smelting, remove the link, or return to FilterMenu. open builds the menu, which
 * renders at once, records the material in VisualizerSessions and shows the inventory; onClose
 * clears that entry. The menu keeps the index rather than the Link, so every render and click
 * looks the link up again in the node's current list. If that list has shrunk, the menu shows only
 * panes and any click goes back to FilterMenu.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.history.ActionHistory;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SmeltRegistry;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;
import net.norvolio.improvedhoppers.util.VisualizerSessions;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Detail view of one storage link of one material.
 */
public class LinkDetailMenu implements InventoryHolder {

    /**
     * Slot layout of the 3x9 grid: info in the centre of the middle row, open to its left, type
     * and smelt buttons to its right, remove in the centre of the bottom row, back in the last
     * slot.
     */
    private static final int SIZE = 27;
    private static final int SLOT_INFO = 13;
    private static final int BTN_OPEN = 11;
    private static final int BTN_CHANGE_TYPE = 15;
    private static final int BTN_SMELT_TOGGLE = 16;
    private static final int BTN_REMOVE = 22;
    private static final int BTN_BACK = 26;

    /**
     * Shared template; pane() clones it for every slot, so renaming a slot's item never alters
     * this stack.
     */
    private static final ItemStack BLUE_PANE = MaterialCompat.coloredPane(DyeColor.BLUE);

    private final HopperNode node;
    private final Material material;
    /**
     * Position of the link within node.getFilters().get(material); it is only valid while that
     * list has not shrunk below it.
     */
    private final int index;
    /**
     * May be null; the message helpers then return empty text, so titles fall back to config and
     * buttons get a blank name.
     */
    private final MessageService messages;
    private final Inventory inv;

    private LinkDetailMenu(HopperNode node, Material material, int index) {
        this.node = node;
        this.material = material;
        this.index = index;
        this.messages = ImprovedHoppers.get().getMessageService();
        // Builds the title from the shared message, or from config gui.title when that message is
        // missing or blank, and adds the suffix with a space only when the suffix is not blank.
        // For example, a colored "&9Improved Hoppers" plus suffix "Link" gives "<colored Improved
        // Hoppers> Link".
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        String suffix = messages != null ? messages.get("link-detail-menu.title") : null;
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            title = baseTitle + " " + suffix;
        }
        // Passing this as holder lets code that receives inventory events get back to this menu
        // instance through getHolder.
        this.inv = Bukkit
                .createInventory(this, SIZE, title);
        // render writes into inv, so it must run after inv is assigned.
        render();
    }

    /**
     * The material is stored in VisualizerSessions before the inventory opens, keyed by player
     * UUID.
     */
    public static void open(Player p, HopperNode node, Material material, int index) {
        LinkDetailMenu m = new LinkDetailMenu(node, material, index);
        VisualizerSessions.set(p.getUniqueId(), material);
        p.openInventory(m.getInventory());
        SoundCompat.playUiClick(p, 0.6f, 1.35f);
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    private void render() {
        // Every slot is filled first, so unused slots keep a pane and a re-render wipes earlier
        // buttons; slot 16 stays a pane when smelting is disabled.
        for (int i = 0; i < SIZE; i++)
            inv.setItem(i, pane(BLUE_PANE));
        List<Link> links = node.getFilters().getOrDefault(material, Collections.emptyList());
        // The link was removed elsewhere; leaving only panes avoids an out-of-range get.
        if (index >= links.size()) {
            return;
        }
        Link link = links.get(index);

        // Central info
        inv.setItem(SLOT_INFO, linkIcon(link));

        // Open storage
        inv.setItem(BTN_OPEN, icon(
                Material.CHEST,
                message("link-detail-menu.buttons.open.name", "material", materialName()),
                messageList("link-detail-menu.buttons.open.lore", "material", materialName())));

        // Change type
        inv.setItem(BTN_CHANGE_TYPE, icon(
                Material.REPEATER,
                message("link-detail-menu.buttons.change-type.name", "material", materialName()),
                messageList("link-detail-menu.buttons.change-type.lore", "material", materialName())));

        // Smelt toggle / unlock
        boolean smeltEnabled = ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.enabled", true);
        if (smeltEnabled) {
            boolean smeltable = SmeltRegistry.get().smeltResult(material) != null;
            boolean canSmelt = smeltable && link.getType() == LinkType.STORAGE;
            boolean purchaseRequired = ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.purchaseRequired", false);
            double unlockCost = ImprovedHoppers.get().getConfig().getDouble("general.hopper.smelt.unlockCost", 0.0);
            // Locked takes priority: with purchase required and the node not unlocked, the barrier
            // with the cost shows even for materials that cannot be smelted or for non-storage
            // links.
            boolean locked = purchaseRequired && !node.isSmeltUnlocked();
            if (locked) {
                inv.setItem(BTN_SMELT_TOGGLE, icon(
                        Material.BARRIER,
                        message("link-detail-menu.buttons.smelt-locked.name", "cost", unlockCost, "material", materialName()),
                        messageList("link-detail-menu.buttons.smelt-locked.lore", "cost", unlockCost, "material", materialName())));
            } else if (canSmelt) {
                // The on state uses whatever MaterialCompat.blastFurnaceOr returns, and the off
                // state always uses a furnace.
                boolean smelt = link.isSmelt();
                String key = smelt ? "link-detail-menu.buttons.smelt-on"
                        : "link-detail-menu.buttons.smelt-off";
                Material smeltOnIcon = MaterialCompat.blastFurnaceOr(Material.FURNACE);
                inv.setItem(BTN_SMELT_TOGGLE, icon(
                        smelt ? smeltOnIcon : Material.FURNACE,
                        message(key + ".name", "material", materialName()),
                        messageList(key + ".lore", "material", materialName())));
            } else {
                inv.setItem(BTN_SMELT_TOGGLE, icon(
                        Material.BARRIER,
                        message("link-detail-menu.buttons.smelt-na.name", "material", materialName()),
                        messageList("link-detail-menu.buttons.smelt-na.lore", "material", materialName())));
            }
        }

        // Remove the link
        inv.setItem(BTN_REMOVE, icon(
                Material.REDSTONE_BLOCK,
                message("link-detail-menu.buttons.remove.name", "material", materialName()),
                messageList("link-detail-menu.buttons.remove.lore", "material", materialName())));

        // Back
        inv.setItem(BTN_BACK, icon(
                Material.BARRIER,
                message("link-detail-menu.buttons.back.name", "material", materialName()),
                messageList("link-detail-menu.buttons.back.lore", "material", materialName())));
    }

    public void onClick(Player p, int slot) {
        // The stale check runs before any button is handled, so even the back button takes this
        // path when the link is gone.
        List<Link> links = node.getFilters().getOrDefault(material, new ArrayList<>());
        if (index >= links.size()) {
            FilterMenu.open(p, node, material);
            return;
        }
        Link link = links.get(index);

        if (slot == BTN_BACK) {
            FilterMenu.open(p, node, material);
            return;
        }
        if (slot == BTN_OPEN) {
            // Tries the main location first, then the second one; see resolveInventory.
            Inventory inventory = resolveInventory(link);
            if (inventory != null) {
                p.openInventory(inventory);
            } else {
                sendMessage(p, "link-detail-menu.messages.no-container", "material", materialName());
            }
            return;
        }
        if (slot == BTN_CHANGE_TYPE) {
            ChangeTypeMenu.open(p, node, material, index);
            return;
        }
        if (slot == BTN_SMELT_TOGGLE) {
            // Matches render: with smelting disabled in config, the slot holds a pane and the
            // click is ignored.
            if (!ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.enabled", true)) return;
            boolean purchaseRequired = ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.purchaseRequired", false);
            // While locked, a click buys the unlock instead of toggling, so enabling smelting
            // takes a second click. A cost of 0 or less unlocks for free. For example, with cost
            // 50 and a balance of 40, the player gets the insufficient-funds message and nothing
            // changes. The unlock is not recorded in ActionHistory.
            if (purchaseRequired && !node.isSmeltUnlocked()) {
                double cost = ImprovedHoppers.get().getConfig().getDouble("general.hopper.smelt.unlockCost", 0.0);
                if (cost > 0) {
                    if (ImprovedHoppers.get().getEconomy().getBalance(p) < cost) {
                        sendMessage(p, "link-detail-menu.messages.insufficient-funds", "cost", cost, "material",
                                materialName());
                        return;
                    }
                    ImprovedHoppers.get().getEconomy().withdrawPlayer(p, cost);
                }
                node.setSmeltUnlocked(true);
                sendMessage(p, "link-detail-menu.messages.smelting-unlocked", "cost", cost, "material",
                        materialName());
            } else {
                if (SmeltRegistry.get().smeltResult(material) != null
                        && link.getType() == LinkType.STORAGE) {
                    // Fixed before and after values let undo and redo set a definite state rather
                    // than flip it again.
                    boolean before = link.isSmelt();
                    link.setSmelt(!before);
                    boolean after = !before;
                    ActionHistory.get(node).record(() -> link.setSmelt(before), () -> link.setSmelt(after));
                    String key = after ? "link-detail-menu.messages.smelting-enabled"
                            : "link-detail-menu.messages.smelting-disabled";
                    sendMessage(p, key, "material", materialName());
                    node.markDirty();
                } else {
                    sendMessage(p, "link-detail-menu.messages.material-unsmeltable", "material",
                            materialName());
                }
            }
            // Re-render so slot 16 and the info icon show the new lock or smelt state.
            render();
            return;
        }
        if (slot == BTN_REMOVE) {
            // links is the node's own list when one exists for the material, so this removal
            // changes the node's filters directly.
            final Link removed = links.remove(index);
            if (removed != null) node.markFiltersDirty();
            // Undo re-inserts at the old index. Redo removes by object rather than by index, so it
            // still finds the link if other entries shifted.
            ActionHistory.get(node).record(
                    () -> { links.add(index, removed); node.markFiltersDirty(); },
                    () -> { links.remove(removed); node.markFiltersDirty(); }
            );
            node.markDirty();
            sendMessage(p, "link-detail-menu.messages.removed-link", "material", materialName());
            // goes back to the list on its own
            FilterMenu.open(p, node, material);
            return;
        }
        // a click on the central panel does nothing
    }

    /**
     * The display name is a single space, so hovering a pane shows no visible label.
     */
    private ItemStack pane(ItemStack base) {
        ItemStack it = base.clone();
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(" ");
        it.setItemMeta(im);
        return it;
    }

    /**
     * A null or blank name becomes a single space. Null and blank lore lines are dropped before
     * coloring, and lore is set only if any line remains. Attribute and enchant tooltips are
     * hidden on every icon.
     */
    private ItemStack icon(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        String displayName = name != null && !name.trim().isEmpty() ? name : " ";
        im.setDisplayName(Text.color(displayName));
        if (lore != null && !lore.isEmpty()) {
            List<String> colored = lore.stream()
                    .filter(line -> line != null && !line.trim().isEmpty())
                    .map(Text::color)
                    .collect(Collectors.toList());
            if (!colored.isEmpty()) {
                im.setLore(colored);
            }
        }
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        it.setItemMeta(im);
        return it;
    }

    /**
     * Falls back to the second location only when it exists and is not the same block as the
     * first. A link whose two locations are equal therefore yields null instead of probing the
     * same block twice.
     */
    private Inventory resolveInventory(Link link) {
        Inventory inventory = inventoryAt(link.getLocation());
        if (inventory != null) {
            return inventory;
        }
        Location second = link.getSecondLocation();
        if (second == null) {
            return null;
        }
        // Skip the second location when it is the same block as the first one.
        if (link.getLocation() != null && LocationUtils.sameBlock(link.getLocation(), second)) {
            return null;
        }
        return inventoryAt(second);
    }

    private Inventory inventoryAt(Location location) {
        if (location == null) {
            return null;
        }
        Chunk chunk = location.getChunk();
        // Opening a link can load its chunk; if the chunk cannot be loaded, the result is null and
        // the caller sends the no-container message.
        if (!chunk.isLoaded() && !chunk.load()) {
            return null;
        }
        return InventoryUtils.getInventory(location.getBlock());
    }

    /**
     * STORAGE and FUEL get their own icon and name, and any other type shows a barrier with the
     * void name. Only STORAGE reads the smelt flag. The second-location line reuses the first
     * location's world and needs both hasSecondLocation and a non-null second X. The smelt line
     * depends only on the config switch, not on the lock or on whether the material can be
     * smelted.
     */
    private ItemStack linkIcon(Link link) {
        List<String> lore = new ArrayList<>();
        Material display;
        String name;
        boolean active = false;
        switch (link.getType()) {
            case STORAGE -> {
                display = Material.CHEST;
                name = message("link-detail-menu.link-icon.storage", "material", materialName());
                active = link.isSmelt();
            }
            case FUEL -> {
                display = Material.COAL;
                name = message("link-detail-menu.link-icon.fuel", "material", materialName());
            }
            default -> {
                display = Material.BARRIER;
                name = message("link-detail-menu.link-icon.void", "material", materialName());
            }
        }
        if (link.getWorldName() != null) {
            String location = message("link-detail-menu.link-icon.lore.location",
                    "world", link.getWorldName(),
                    "x", link.getX(), "y", link.getY(), "z", link.getZ());
            if (!location.trim().isEmpty()) {
                lore.add(location);
            }
            if (link.hasSecondLocation() && link.getSecondX() != null) {
                String second = message("link-detail-menu.link-icon.lore.second-location",
                        "world", link.getWorldName(), "x", link.getSecondX(),
                        "y", link.getSecondY(), "z", link.getSecondZ());
                if (!second.trim().isEmpty()) {
                    lore.add(second);
                }
            }
        } else {
            String noLocation = message("link-detail-menu.link-icon.lore.no-location");
            if (!noLocation.trim().isEmpty()) {
                lore.add(noLocation);
            }
        }
        if (link.getType() == LinkType.STORAGE
                && ImprovedHoppers.get().getConfig().getBoolean("general.hopper.smelt.enabled", true)) {
            String smeltKey = active ? "link-detail-menu.link-icon.lore.smelt-enabled"
                                     : "link-detail-menu.link-icon.lore.smelt-disabled";
            String smelt = message(smeltKey, "material", materialName());
            if (!smelt.trim().isEmpty()) {
                lore.add(smelt);
            }
        }
        return icon(display, name, lore);
    }
    /**
     * Undoes the VisualizerSessions entry that open set for this player.
     */
    public void onClose(Player p) { VisualizerSessions.clear(p.getUniqueId()); }

    /**
     * Placeholders go as name, value pairs such as "material", "IRON_ORE". The helper never
     * returns null, so callers can call trim without a null check.
     */
    private String message(String path, Object... placeholders) {
        if (messages == null) {
            return "";
        }
        String value = (placeholders == null || placeholders.length == 0)
                ? messages.get(path)
                : messages.get(path, placeholders);
        return value != null ? value : "";
    }

    /**
     * Like message but for multi-line text; a missing service or key gives an empty list, which
     * icon treats as no lore.
     */
    private List<String> messageList(String path, Object... placeholders) {
        if (messages == null) {
            return Collections.emptyList();
        }
        List<String> list = (placeholders == null || placeholders.length == 0)
                ? messages.getList(path)
                : messages.getList(path, placeholders);
        return list != null ? list : Collections.emptyList();
    }

    /**
     * A blank or missing message is not sent, so setting a message to empty text in the message
     * file silences it.
     */
    private void sendMessage(Player player, String path, Object... placeholders) {
        if (player == null) {
            return;
        }
        String value = message(path, placeholders);
        if (value != null && !value.trim().isEmpty()) {
            player.sendMessage(value);
        }
    }

    /**
     * The raw enum constant name, such as IRON_ORE, which is what the placeholders receive.
     */
    private String materialName() {
        return material != null ? material.name() : "";
    }
}
