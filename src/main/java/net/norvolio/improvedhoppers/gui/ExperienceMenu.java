/*
 * Runs a 27-slot chest menu where a player stores empty glass bottles in a hopper node and takes
 * filled experience bottles back out. open builds the menu, which renders itself, then shows it;
 * onClick sends the back, close, deposit and withdraw slots to their handlers. Withdrawing first
 * simulates the player's storage and offhand on cloned stacks to plan how many bottles of each XP
 * value fit. It then takes that batch from the node, inserts the bottles for real and returns
 * anything that did not fit to the node. Each successful deposit or withdrawal re-renders the
 * icons from the node's current counts.
 */
package net.norvolio.improvedhoppers.gui;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.util.Items;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.PlayerCompat;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class ExperienceMenu implements InventoryHolder {
    /**
     * Three rows of nine give slots 0 to 26, so the back button at 18 sits bottom-left and close
     * at 26 bottom-right.
     */
    private static final int SIZE = 27;

    private static final int BTN_BACK = 18;
    private static final int BTN_CLOSE = 26;

    /**
     * Status sits in the centre of the middle row, with deposit two slots to its left and withdraw
     * two to its right.
     */
    private static final int SLOT_STATUS = 13;
    private static final int SLOT_DEPOSIT = 11;
    private static final int SLOT_WITHDRAW = 15;

    private final HopperNode node;
    private final MessageService messages;
    private final Inventory inv;

    /**
     * The title uses the shared GUI title from the message service, or else the colored config
     * value gui.title with its default. The experience suffix is appended after a space only when
     * it is non-blank. The menu renders once here, before any player sees it.
     */
    private ExperienceMenu(HopperNode node) {
        this.node = node;
        this.messages = ImprovedHoppers.get().getMessageService();
        String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
        if (baseTitle == null || baseTitle.trim().isEmpty()) {
            baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
        }
        String suffix = messages != null ? messages.get("experience-menu.title") : null;
        String title = baseTitle;
        if (suffix != null && !suffix.trim().isEmpty()) {
            title = baseTitle + " " + suffix;
        }
        // Passing this as the holder ties the created inventory back to this menu object.
        this.inv = Bukkit.createInventory(this, SIZE, title);
        render();
    }

    /**
     * Each call builds a new menu, so two viewers share state only through the node.
     */
    public static void open(Player player, HopperNode node) {
        ExperienceMenu menu = new ExperienceMenu(node);
        player.openInventory(menu.getInventory());
        SoundCompat.playUiClick(player, 0.6f, 1.35f);
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    /**
     * Clicks on the status icon, the panes or any unlisted slot fall through and do nothing here.
     */
    public void onClick(Player player, int slot) {
        if (slot == BTN_BACK) {
            HopperMainMenu.open(player, node);
            return;
        }
        if (slot == BTN_CLOSE) {
            player.closeInventory();
            return;
        }
        if (slot == SLOT_DEPOSIT) {
            handleDeposit(player);
            return;
        }
        if (slot == SLOT_WITHDRAW) {
            handleWithdraw(player);
            return;
        }
    }

    /**
     * Clearing first makes every slot empty, so fillEmptyWith covers all 27 slots in blue. The
     * later setItem calls then overwrite the corners and the icons.
     */
    private void render() {
        inv.clear();
        ItemStack bluePane = MaterialCompat.coloredPane(DyeColor.BLUE);
        ItemStack orangePane = MaterialCompat.coloredPane(DyeColor.ORANGE);
        ItemStack redPane = MaterialCompat.coloredPane(DyeColor.RED);

        fillEmptyWith(bluePane);

        // Slots 18 and 26 get panes here, but the back and close buttons below replace them.
        inv.setItem(0, HopperMenu.pane(orangePane, " "));
        inv.setItem(8, HopperMenu.pane(orangePane, " "));
        inv.setItem(18, HopperMenu.pane(orangePane, " "));
        inv.setItem(26, HopperMenu.pane(redPane, " "));

        // xpPerBottle is floored at 1, so the percentage below never divides by zero. fillRate is
        // floored at 0, so a negative config value shows as 0.
        int xpPerBottle = Math.max(1, ImprovedHoppers.get().getExperienceXpPerBottle());
        int fillRate = Math.max(0, ImprovedHoppers.get().getExperienceFillRate());
        // The lore arguments are name/value placeholder pairs. The progress percentage is computed
        // from bottle progress against xpPerBottle.
        inv.setItem(SLOT_STATUS, HopperMenu.icon(Material.ENCHANTED_BOOK,
                message("experience-menu.status.name"),
                messageList("experience-menu.status.lore",
                        "stored", formatNumber(node.getStoredExperience()),
                        "queued", formatNumber(node.getQueuedExperienceBottles()),
                        "empties", formatNumber(node.getEmptyBottleCount()),
                        "progress", formatNumber(node.getBottleProgress()),
                        "progress-percent", percent(node.getBottleProgress(), xpPerBottle),
                        "xp-per-bottle", formatNumber(xpPerBottle),
                        "fill-rate", formatNumber(fillRate))));

        inv.setItem(SLOT_DEPOSIT, HopperMenu.icon(new ItemStack(Material.GLASS_BOTTLE),
                message("experience-menu.deposit.name"),
                messageList("experience-menu.deposit.lore",
                        "empties", formatNumber(node.getEmptyBottleCount()))));

        ItemStack withdrawIcon = MaterialCompat.experienceBottleIcon();

        inv.setItem(SLOT_WITHDRAW, HopperMenu.icon(withdrawIcon,
                message("experience-menu.withdraw.name"),
                messageList("experience-menu.withdraw.lore",
                        "queued", formatNumber(node.getQueuedExperienceBottles()),
                        "xp-per-bottle", formatNumber(xpPerBottle))));

        inv.setItem(BTN_BACK, HopperMenu.icon(Material.ARROW,
                message("experience-menu.buttons.back.name"),
                messageList("experience-menu.buttons.back.lore")));

        inv.setItem(BTN_CLOSE, HopperMenu.icon(Material.BARRIER,
                message("experience-menu.buttons.close.name"),
                messageList("experience-menu.buttons.close.lore")));
    }

    /**
     * Only slots whose getItem returns null are filled, so existing items are left in place.
     */
    private void fillEmptyWith(ItemStack base) {
        for (int i = 0; i < SIZE; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, HopperMenu.pane(base, " "));
            }
        }
    }

    /**
     * Returns "" when there is no message service or the key resolves to null, so callers never
     * see null. The placeholder variant is used only when pairs are supplied.
     */
    private String message(String path, Object... placeholders) {
        if (messages == null) {
            return "";
        }
        String value = placeholders != null && placeholders.length != 0
                ? messages.get(path, placeholders)
                : messages.get(path);
        return value != null ? value : "";
    }

    /**
     * Mirrors message: with no service or a null list it returns an empty list, so icons simply
     * get no lore.
     */
    private List<String> messageList(String path, Object... placeholders) {
        if (messages == null) {
            return Collections.emptyList();
        }
        List<String> list = placeholders != null && placeholders.length != 0
                ? messages.getList(path, placeholders)
                : messages.getList(path);
        return list != null ? list : Collections.emptyList();
    }

    /**
     * The node may accept fewer bottles than offered. For example, if the player holds 40 and the
     * node accepts 25, only 25 are removed and 15 stay in the inventory.
     */
    private void handleDeposit(Player player) {
        int available = countEmptyBottles(player);
        if (available <= 0) {
            notify(player, "experience-menu.messages.no-empties", "&cYou do not have any empty bottles to store.");
            return;
        }
        int accepted = node.addEmptyBottles(available);
        if (accepted <= 0) {
            notify(player, "experience-menu.messages.deposit-full",
                    "&cThis hopper cannot accept more empty bottles right now.");
            return;
        }
        // Bottles are removed only after the node reports how many it accepted, so the player
        // never loses more than the node stored.
        removeEmptyBottles(player, accepted);
        player.updateInventory();
        notify(player, "experience-menu.messages.deposit-success", "&aStored &f%amount% &aempty bottles.",
                "amount", formatNumber(accepted));
        SoundCompat.playUiClick(player, 0.6f, 1.35f);
        render();
    }

    /**
     * The queue maps an XP value per bottle to a bottle count. The plan caps each count by
     * simulated free space, the node may hand back less than planned, and any bottles that do not
     * fit after the real insert go back to the node.
     */
    private void handleWithdraw(Player player) {
        Map<Integer, Integer> queue = node.getFilledBottleQueue();
        if (queue.isEmpty()) {
            notify(player, "experience-menu.messages.no-filled", "&cThere are no filled experience bottles available.");
            return;
        }

        PlayerInventory inventory = player.getInventory();
        // A plan summing to zero means no entry found any room, so nothing is taken from the node.
        Map<Integer, Integer> plan = planBottleWithdrawal(inventory, queue);
        int requested = plan.values().stream().mapToInt(Integer::intValue).sum();
        if (requested <= 0) {
            notify(player, "experience-menu.messages.inventory-full", "&cYou need inventory space to withdraw bottles.");
            return;
        }

        Map<Integer, Integer> withdrawn = node.withdrawFilledBottleBatch(plan);
        if (withdrawn.isEmpty()) {
            notify(player, "experience-menu.messages.no-filled", "&cThere are no filled experience bottles available.");
            return;
        }

        // Leftovers collect the per-XP counts that giveBottles could not place. For example, if
        // the node hands back {10: 64} and only 50 fit, {10: 14} is returned to the node.
        Map<Integer, Integer> leftovers = new LinkedHashMap<>();
        int deliveredTotal = 0;
        for (Map.Entry<Integer, Integer> entry : withdrawn.entrySet()) {
            int xp = entry.getKey();
            int count = entry.getValue();
            if (count <= 0) {
                continue;
            }
            ItemStack template = Items.createExperienceBottle(xp);
            int inserted = giveBottles(inventory, template, count);
            if (inserted > 0) {
                deliveredTotal += inserted;
                if (inserted < count) {
                    leftovers.put(xp, count - inserted);
                }
            } else {
                leftovers.put(xp, count);
            }
        }

        if (!leftovers.isEmpty()) {
            node.depositFilledBottleBatch(leftovers);
        }

        // When nothing was delivered, every withdrawn bottle has already gone back through
        // leftovers. The menu still re-renders to show the node's state.
        if (deliveredTotal <= 0) {
            notify(player, "experience-menu.messages.inventory-full", "&cYou need inventory space to withdraw bottles.");
            player.updateInventory();
            render();
            return;
        }

        player.updateInventory();
        notify(player, "experience-menu.messages.withdraw-success", "&aWithdrew &f%amount% &aexperience bottles.",
                "amount", formatNumber(deliveredTotal));
        // A partial delivery sends both the success notice and a second inventory-full notice.
        if (!leftovers.isEmpty()) {
            notify(player, "experience-menu.messages.inventory-full", "&cYour inventory was full, so not all bottles could be withdrawn.");
        }
        SoundCompat.playUiClick(player, 0.6f, 1.35f);
        render();
    }

    /**
     * Works on cloned copies of storage and offhand, so the real inventory is untouched. Entries
     * are planned in the queue's iteration order. After each entry the snapshot is updated, so
     * later XP values cannot claim slots an earlier one already filled. For example, with a max
     * stack of 64 and two empty slots, a first entry of 100 is planned in full (space 128). It
     * leaves stacks of 64 and 36, so only items similar to it see the remaining 28.
     */
    private Map<Integer, Integer> planBottleWithdrawal(PlayerInventory inventory, Map<Integer, Integer> queueSnapshot) {
        Map<Integer, Integer> plan = new LinkedHashMap<>();
        if (inventory == null || queueSnapshot == null || queueSnapshot.isEmpty()) {
            return plan;
        }

        ItemStack[] storageSnapshot = cloneItemArray(primaryStorageContents(inventory));
        // The offhand is simulated only where PlayerCompat reports one. Otherwise it stays null
        // and is ignored by the helpers.
        ItemStack offhandSnapshot = PlayerCompat.hasOffHand() ? cloneItem(PlayerCompat.offHandItem(inventory)) : null;

        for (Map.Entry<Integer, Integer> entry : queueSnapshot.entrySet()) {
            int xp = entry.getKey();
            int count = entry.getValue();
            if (count <= 0) {
                continue;
            }
            ItemStack template = Items.createExperienceBottle(xp);
            int available = simulateInventorySpace(storageSnapshot, offhandSnapshot, template);
            if (available <= 0) {
                continue;
            }
            int toTake = Math.min(count, available);
            if (toTake <= 0) {
                continue;
            }
            plan.put(xp, toTake);
            // The storage array is updated in place, but the offhand snapshot is replaced by a new
            // stack, so the returned value must be kept.
            offhandSnapshot = applySimulatedInsert(storageSnapshot, offhandSnapshot, template, toTake);
        }
        return plan;
    }

    /**
     * A null source yields an empty array, so the simulation treats the player as having no
     * storage.
     */
    private ItemStack[] cloneItemArray(ItemStack[] source) {
        if (source == null) {
            return new ItemStack[0];
        }
        ItemStack[] copy = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = cloneItem(source[i]);
        }
        return copy;
    }

    private ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Each slot adds a full max stack if it is empty, the remaining room if it holds a stack
     * similar to the template, and nothing otherwise. A one-item copy of the template is the
     * comparison reference.
     */
    private int simulateInventorySpace(ItemStack[] storage, ItemStack offhand, ItemStack template) {
        if (template == null || template.getType() == Material.AIR) {
            return 0;
        }
        ItemStack reference = template.clone();
        reference.setAmount(1);

        int space = 0;
        if (storage != null) {
            for (ItemStack stack : storage) {
                space += calculateSpaceForStack(stack, template, reference);
            }
        }
        if (PlayerCompat.hasOffHand()) {
            space += calculateSpaceForStack(offhand, template, reference);
        }
        return space;
    }

    /**
     * Fills in a fixed order: first it tops up similar storage stacks, then a similar offhand
     * stack, then empty storage slots, and finally an empty offhand. Any amount still remaining at
     * the end is dropped, since the planner asks only for what simulateInventorySpace reported.
     */
    private ItemStack applySimulatedInsert(ItemStack[] storage, ItemStack offhand, ItemStack template, int amount) {
        if (template == null || template.getType() == Material.AIR || amount <= 0) {
            return offhand;
        }
        int remaining = amount;
        int maxStack = template.getMaxStackSize();
        ItemStack reference = template.clone();
        reference.setAmount(1);

        if (storage != null) {
            for (int i = 0; i < storage.length && remaining > 0; i++) {
                ItemStack stack = storage[i];
                if (stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                if (!stack.isSimilar(reference)) {
                    continue;
                }
                // Clamped at zero so an overfull stack contributes no room instead of negative
                // room.
                int space = Math.max(0, maxStack - stack.getAmount());
                if (space <= 0) {
                    continue;
                }
                int add = Math.min(space, remaining);
                if (add <= 0) {
                    continue;
                }
                stack.setAmount(stack.getAmount() + add);
                storage[i] = stack;
                remaining -= add;
            }
        }

        if (PlayerCompat.hasOffHand() && remaining > 0) {
            if (offhand != null && offhand.getType() != Material.AIR && offhand.isSimilar(reference)) {
                int space = Math.max(0, maxStack - offhand.getAmount());
                if (space > 0) {
                    int add = Math.min(space, remaining);
                    // The offhand is cloned before its amount changes, and the caller receives the
                    // new stack.
                    ItemStack updated = offhand.clone();
                    updated.setAmount(updated.getAmount() + add);
                    offhand = updated;
                    remaining -= add;
                }
            }
        }

        if (storage != null) {
            for (int i = 0; i < storage.length && remaining > 0; i++) {
                ItemStack stack = storage[i];
                if (stack == null || stack.getType() == Material.AIR) {
                    int add = Math.min(maxStack, remaining);
                    ItemStack newStack = template.clone();
                    newStack.setAmount(add);
                    storage[i] = newStack;
                    remaining -= add;
                }
            }
        }

        if (PlayerCompat.hasOffHand() && remaining > 0) {
            if (offhand == null || offhand.getType() == Material.AIR) {
                int add = Math.min(maxStack, remaining);
                ItemStack newStack = template.clone();
                newStack.setAmount(add);
                offhand = newStack;
                remaining -= add;
            }
        }
        return offhand;
    }

    /**
     * Counts glass bottles across every slot returned by getContents.
     */
    private int countEmptyBottles(Player player) {
        PlayerInventory inventory = player.getInventory();
        int total = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (isEmptyBottle(stack)) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    /**
     * Walks slots from index 0 and drains the earliest stacks first. For example, stacks of 10 and
     * 20 with amount 15 clear the first slot and leave 15 in the second.
     */
    private void removeEmptyBottles(Player player, int amount) {
        if (amount <= 0) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        int remaining = amount;
        for (int i = 0; i < inventory.getSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!isEmptyBottle(stack)) {
                continue;
            }
            int take = Math.min(stack.getAmount(), remaining);
            stack.setAmount(stack.getAmount() - take);
            // An emptied slot is set to null instead of keeping a zero-amount stack.
            if (stack.getAmount() <= 0) {
                inventory.setItem(i, null);
            } else {
                inventory.setItem(i, stack);
            }
            remaining -= take;
        }
    }

    private boolean isEmptyBottle(ItemStack stack) {
        return stack != null && stack.getType() == Material.GLASS_BOTTLE;
    }

    /**
     * Sums free room for the template over at most the first 36 storage slots, plus the offhand
     * where one exists.
     */
    private int countInventorySpace(PlayerInventory inventory, ItemStack template) {
        if (inventory == null || template == null || template.getType() == Material.AIR) {
            return 0;
        }
        int space = 0;
        ItemStack reference = template.clone();
        reference.setAmount(1);

        ItemStack[] storage = primaryStorageContents(inventory);
        int storageLimit = Math.min(36, storage.length);
        for (int i = 0; i < storageLimit; i++) {
            ItemStack stack = storage[i];
            space += calculateSpaceForStack(stack, template, reference);
        }

        if (PlayerCompat.hasOffHand()) {
            ItemStack offHand = PlayerCompat.offHandItem(inventory);
            space += calculateSpaceForStack(offHand, template, reference);
        }
        return space;
    }

    /**
     * Prefers getStorageContents, catching NoSuchMethodError where that API is absent. The
     * fallback uses getContents, or getItem per slot, trimmed to at most 36 slots, the player's
     * main storage.
     */
    private ItemStack[] primaryStorageContents(PlayerInventory inventory) {
        if (inventory == null) {
            return new ItemStack[0];
        }
        try {
            ItemStack[] storage = inventory.getStorageContents();
            if (storage != null) {
                return storage;
            }
        } catch (NoSuchMethodError ignored) {
        }
        ItemStack[] contents = null;
        try {
            contents = inventory.getContents();
        } catch (NoSuchMethodError ignored) {
        }
        int limit = Math.min(36, contents != null ? contents.length : inventory.getSize());
        if (limit <= 0) {
            return new ItemStack[0];
        }
        ItemStack[] trimmed = new ItemStack[limit];
        if (contents != null) {
            System.arraycopy(contents, 0, trimmed, 0, limit);
        } else {
            for (int i = 0; i < limit; i++) {
                trimmed[i] = inventory.getItem(i);
            }
        }
        return trimmed;
    }

    /**
     * An empty slot can take a full max stack, a similar stack takes only its missing amount, and
     * any other item takes none.
     */
    private int calculateSpaceForStack(ItemStack stack, ItemStack template, ItemStack reference) {
        if (stack == null || stack.getType() == Material.AIR) {
            return template.getMaxStackSize();
        }
        if (stack.isSimilar(reference)) {
            return Math.max(0, template.getMaxStackSize() - stack.getAmount());
        }
        return 0;
    }

    /**
     * Adds in chunks of at most one max stack and stops at the first chunk with leftovers,
     * counting only the part that fit. For example, 100 bottles with a max stack of 64 go in as 64
     * then 36. If the second chunk returns 10 as leftover, the result is 90.
     */
    private int giveBottles(PlayerInventory inventory, ItemStack template, int amount) {
        if (inventory == null || template == null || template.getType() == Material.AIR || amount <= 0) {
            return 0;
        }
        int remaining = amount;
        int inserted = 0;
        while (remaining > 0) {
            int stackSize = Math.min(remaining, template.getMaxStackSize());
            ItemStack stack = template.clone();
            stack.setAmount(stackSize);
            Map<Integer, ItemStack> leftover = inventory.addItem(stack);
            if (!leftover.isEmpty()) {
                int leftoverAmount = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                inserted += Math.max(0, stackSize - leftoverAmount);
                break;
            }
            inserted += stackSize;
            remaining -= stackSize;
        }
        return inserted;
    }

    /**
     * A blank or missing configured message falls back to the hard-coded text. Color codes are
     * translated before sending.
     */
    private void notify(Player player, String path, String fallback, Object... placeholders) {
        String configured = message(path, placeholders);
        String output = configured != null && !configured.trim().isEmpty() ? configured : fallback;
        if (output != null && !output.trim().isEmpty()) {
            player.sendMessage(Text.color(output));
        }
    }

    /**
     * Uses US integer grouping, so 12345 becomes "12,345" whatever the server's locale.
     */
    private String formatNumber(long value) {
        NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
        return format.format(value);
    }

    private String formatNumber(int value) {
        return formatNumber((long) value);
    }

    /**
     * Rounds progress as a share of total and clamps the result to 0 through 100. For example,
     * progress 7 of 10 gives "70", and 15 of 10 gives "100".
     */
    private String percent(int progress, int total) {
        if (total <= 0) {
            return "0";
        }
        int percent = Math.min(100, Math.max(0, Math.round((progress * 100f) / total)));
        return String.valueOf(percent);
    }
}
