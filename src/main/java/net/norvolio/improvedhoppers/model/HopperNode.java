/*
 * Holds the saved state of one linked hopper: its place, owner and id, per-material filter links
 * and fuel links, trusted players and their roles, power, a virtual smelter, particle settings,
 * status fields and a store of experience that is turned into bottles. Setters that change saved
 * state compare old and new values and call markDirty, which asks the plugin to save nodes
 * asynchronously. Status fields such as lastItem or matches change without a save. The total
 * filter count is cached and recounted only after filtersDirty is set by addLink or by the tracked
 * filter map. Experience moves from addExperience into partly filled bottles in processExperience,
 * and finished bottles sit in a queue until a withdraw call takes them. The constructor reads
 * plugin config and the power manager, so the plugin must already be running.
 */
package net.norvolio.improvedhoppers.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.HopperMainMenu;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.Particles;
import net.norvolio.improvedhoppers.util.VisualizerSessions;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class HopperNode {
    /**
     * Starts as OFFLINE and changes only through setStatus; nothing in this class sets it
     * otherwise.
     */
    public enum HopperStatus {
        ACTIVE,
        IDLE,
        SMELTING,
        JAMMED,
        FULL,
        NO_POWER,
        OFFLINE
    }

    /**
     * VIEW passes canView only, while MANAGE passes both canView and canManage.
     */
    public enum HopperRole {
        VIEW,
        MANAGE
    }

    private final Location location;
    private final UUID owner;
    private final UUID id;
    /**
     * Tracked map: put, putAll, remove and clear mark the filter count dirty, but adding to a list
     * fetched with get does not, so such callers must call markFiltersDirty themselves.
     */
    private final Map<Material, List<Link>> filters = new TrackedFilterMap();
    /**
     * Only exposed through its getter; this class neither reads nor writes it.
     */
    private final Map<Material, Integer> nextLinkIndex = new HashMap<>();
    private final List<Link> fuelLinks = new ArrayList<>();
    private final Map<UUID, HopperRole> trusted = new HashMap<>();
    /**
     * Capacity for trusted entries; getRemainingTrustSlots reports what is left, but adding to the
     * trusted map does not check it.
     */
    private int trustSlots;
    private final VirtualSmelter smelter = new VirtualSmelter();
    private boolean particles;
    private boolean filterParticles = true;
    private boolean smeltUnlocked;
    private int power = 0;

    private int maxPower;
    private String name;
    private int colorR;
    private int colorG;
    private int colorB;
    private TransferMode transferMode = TransferMode.PRIORITY;
    private HopperStatus status = HopperStatus.OFFLINE;
    private String lastItem;
    private String lastDest;
    private int matches;
    private int totalFilters;
    private int lastRate;
    private boolean smeltQueueAlerted;
    /**
     * Starts true so the first getTotalFilters call counts the links.
     */
    private boolean filtersDirty = true;

    private long storedExperience;
    /**
     * XP already poured into the bottle being filled; a value of 0 means no bottle is in progress.
     */
    private int bottleProgress;
    private int emptyBottles;
    /**
     * Maps XP per bottle to a count of finished bottles. Insertion order decides which values
     * withdrawFilledBottleBatch(int) takes first.
     */
    private final Map<Integer, Integer> filledBottleQueue = new LinkedHashMap<>();

    public HopperNode(Location loc, UUID owner) {
        this(loc, owner, UUID.randomUUID());
    }

    public HopperNode(Location loc, UUID owner, UUID id) {
        this.location = loc; this.owner = owner;
        // A null id falls back to a fresh random id, so a node always has one.
        this.id = (id != null ? id : UUID.randomUUID());
        ImprovedHoppers plugin = ImprovedHoppers.get();
        // maxPower starts at 0, so unless the owner's limit is 0 this counts as a change, and
        // markDirty schedules a save during construction. Power starts full.
        setMaxPower(plugin.getPowerManager().getLimit(owner)); this.power = this.maxPower;

        // Smelting is unlocked from the start unless config says it must be bought.
        this.smeltUnlocked = !plugin.getConfig().getBoolean("general.hopper.smelt.purchaseRequired", false);

        this.colorR = plugin.getConfig().getInt("hopperParticle.color.r");
        this.colorG = plugin.getConfig().getInt("hopperParticle.color.g");
        this.colorB = plugin.getConfig().getInt("hopperParticle.color.b");
        setTrustSlots(plugin.getConfig().getInt("general.limits.defaultTrusted", 1));
        transferMode = TransferMode.PRIORITY;
        markFiltersDirty();
    }
    public Location getLocation() { return location; }
    public UUID getOwner() { return owner; }
    public UUID getId() { return id; }
    public Map<Material, List<Link>> getFilters() { return filters; }
    public Map<Material, Integer> getNextLinkIndex() { return nextLinkIndex; }
    public List<Link> getFuelLinks() { return fuelLinks; }
    public Map<UUID, HopperRole> getTrusted() { return trusted; }

    public int getTrustSlots() { return trustSlots; }

    /**
     * Clamps to 0..maxTrusted when that config value is positive; otherwise only the floor of 0
     * applies. With max 8, a request of 12 gives 8 and -3 gives 0.
     */
    public void setTrustSlots(int slots) {
        int max = ImprovedHoppers.get().getConfig().getInt("general.limits.maxTrusted", 8);
        int clamped = max > 0 ? Math.min(Math.max(0, slots), max) : Math.max(0, slots);
        // Both branches store the value; only a real change requests a save, a pattern the other
        // setters here follow too.
        if (trustSlots != clamped) {
            trustSlots = clamped;
            markDirty();
        } else {
            trustSlots = clamped;
        }
    }

    /**
     * Floored at 0, so 3 trusted players with 1 slot report 0, not -2.
     */
    public int getRemainingTrustSlots() { return Math.max(0, trustSlots - trusted.size()); }
    public String getName() { return name; }

    public void setName(String n) {
        // Null or blank names are stored as null; other names are kept untrimmed, so "  Ore "
        // stays as given.
        String sanitized = (n == null || n.trim().isEmpty() ? null : n);
        if (!Objects.equals(name, sanitized)) {
            name = sanitized;
            markDirty();
        } else {
            name = sanitized;
        }
    }
    public int getColorR() { return colorR; }
    public int getColorG() { return colorG; }
    public int getColorB() { return colorB; }

    public void setColor(int r, int g, int b) {
        // Each channel is clamped into 0..255, so 300 becomes 255 and -5 becomes 0.
        int sr = Math.max(0, Math.min(255, r));
        int sg = Math.max(0, Math.min(255, g));
        int sb = Math.max(0, Math.min(255, b));
        boolean changed = sr != colorR || sg != colorG || sb != colorB;
        colorR = sr;
        colorG = sg;
        colorB = sb;
        if (changed) {
            markDirty();
        }
    }
    public VirtualSmelter getSmelter() { return smelter; }
    public void setSmelterTier(VirtualSmelter.Tier tier) {
        if (smelter.getTier() != tier) {
            smelter.setTier(tier);
            markDirty();
        } else {
            smelter.setTier(tier);
        }
    }
    /**
     * Requests a save even if the smelter was already at this tier.
     */
    public void upgradeSmelter() {
        smelter.setTier(VirtualSmelter.Tier.BLAST_FURNACE);
        markDirty();
    }

    public TransferMode getTransferMode() { return transferMode; }

    public void setTransferMode(TransferMode mode) {
        if (transferMode != mode) {
            transferMode = mode;
            markDirty();
        } else {
            transferMode = mode;
        }
    }
    /**
     * Like upgradeSmelter, saves whether or not the tier changed.
     */
    public void downgradeSmelter() {
        smelter.setTier(VirtualSmelter.Tier.FURNACE);
        markDirty();
    }
    public boolean isSmeltUnlocked() { return smeltUnlocked; }

    public void setSmeltUnlocked(boolean v) {
        if (smeltUnlocked != v) {
            smeltUnlocked = v;
            markDirty();
        } else {
            smeltUnlocked = v;
        }
    }
    public HopperStatus getStatus() { return status; }
    /**
     * These status setters never call markDirty, so they trigger no save on their own.
     */
    public void setStatus(HopperStatus status) { this.status = status; }
    public String getLastItem() { return lastItem; }
    public void setLastItem(String lastItem) { this.lastItem = lastItem; }
    public String getLastDest() { return lastDest; }
    public void setLastDest(String lastDest) { this.lastDest = lastDest; }
    public int getMatches() { return matches; }
    public void setMatches(int matches) { this.matches = matches; }
    public int getTotalFilters() {
        refreshTotalFiltersIfDirty();
        return totalFilters;
    }
    /**
     * Overrides the cached count and clears the dirty flag; the value stands until the next
     * markFiltersDirty, even if it differs from the real link count.
     */
    public void setTotalFilters(int totalFilters) {
        this.totalFilters = totalFilters;
        this.filtersDirty = false;
    }
    public void refreshTotalFiltersIfDirty() {
        if (!filtersDirty) {
            return;
        }
        int total = 0;
        // Null lists are skipped, so a material mapped to null adds nothing.
        for (List<Link> links : filters.values()) {
            if (links != null) {
                total += links.size();
            }
        }
        totalFilters = total;
        filtersDirty = false;
    }
    public int getLastRate() { return lastRate; }
    public void setLastRate(int lastRate) { this.lastRate = lastRate; }

    public boolean isSmeltQueueAlerted() { return smeltQueueAlerted; }
    public void setSmeltQueueAlerted(boolean smeltQueueAlerted) { this.smeltQueueAlerted = smeltQueueAlerted; }

    /**
     * A null id is never the owner.
     */
    public boolean isOwner(UUID u) { return u != null && u.equals(owner); }

    /**
     * Admins and the owner always pass; anyone else needs a MANAGE entry, and a null or unknown id
     * gets null from the map and fails.
     */
    public boolean canManage(UUID u, boolean admin) {
        if (admin || isOwner(u)) return true;
        HopperRole role = trusted.get(u);
        return role == HopperRole.MANAGE;
    }

    public boolean canView(UUID u, boolean admin) {
        if (admin || isOwner(u)) return true;
        // Any trusted entry, VIEW or MANAGE, is enough to view.
        return trusted.containsKey(u);
    }

    public int getPower() { return power; }

    /**
     * Clamped into 0..maxPower with no save; for example a maxPower of 100 turns 150 into 100 and
     * -4 into 0.
     */
    public void setPower(int p) { this.power = Math.max(0, Math.min(p, maxPower)); }

    public int getMaxPower() { return maxPower; }

    /**
     * The requested maximum is capped by the owner's current limit and floored at 0. With limit
     * 100, a request of 150 gives 100, and power of 120 drops to 100.
     */
    public void setMaxPower(int maxPower) {
        ImprovedHoppers plugin = ImprovedHoppers.get();
        int limit = plugin.getPowerManager().getLimit(owner);
        int clamped = Math.max(0, Math.min(maxPower, limit));
        boolean changed = this.maxPower != clamped;
        this.maxPower = clamped;
        if (this.power > this.maxPower) this.power = this.maxPower;
        if (changed) {
            markDirty();
        }
    }
    /**
     * Restores saved values without the owner-limit cap and without a save; only negatives are
     * raised to 0 and power is kept within maxPower.
     */
    public void loadPower(int maxPower, int power) {
        this.maxPower = Math.max(0, maxPower);
        this.power = Math.max(0, Math.min(power, this.maxPower));
    }

    /**
     * Replaces the whole experience state without a save. Negative totals become 0, and queue
     * entries with a null or non-positive XP value or count are dropped.
     */
    public void loadExperience(long stored, int progress, int empties, Map<Integer, Integer> filled) {
        storedExperience = Math.max(0L, stored);
        bottleProgress = Math.max(0, progress);
        emptyBottles = Math.max(0, empties);
        filledBottleQueue.clear();
        if (filled != null) {
            for (Map.Entry<Integer, Integer> entry : filled.entrySet()) {
                Integer xp = entry.getKey();
                Integer count = entry.getValue();
                if (xp == null || xp <= 0 || count == null || count <= 0) {
                    continue;
                }
                mergeFilledBottleCount(xp, count);
            }
        }
    }

    public long getStoredExperience() {
        return storedExperience;
    }

    public int getBottleProgress() {
        return bottleProgress;
    }

    public int getEmptyBottleCount() {
        return emptyBottles;
    }

    /**
     * Sums in a long and saturates, so two entries of 1.5 billion report Integer.MAX_VALUE rather
     * than wrapping negative.
     */
    public int getQueuedExperienceBottles() {
        long total = 0L;
        for (Integer amount : filledBottleQueue.values()) {
            if (amount == null || amount <= 0) {
                continue;
            }
            total += amount.longValue();
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) total;
    }

    /**
     * Read-only view; the queue changes only through the load, withdraw, deposit and process methods.
     */
    public Map<Integer, Integer> getFilledBottleQueue() {
        return Collections.unmodifiableMap(filledBottleQueue);
    }

    /**
     * Saturates at Long.MAX_VALUE; when the total is already there, nothing changes and no save is
     * requested.
     */
    public void addExperience(long amount) {
        if (amount <= 0L) {
            return;
        }
        long next = storedExperience;
        if (Long.MAX_VALUE - next < amount) {
            next = Long.MAX_VALUE;
        } else {
            next += amount;
        }
        if (next != storedExperience) {
            storedExperience = next;
            markDirty();
        }
    }

    /**
     * Returns how many were taken, never pushing the count past Integer.MAX_VALUE: with MAX_VALUE
     * - 5 already held, a request of 10 takes 5.
     */
    public int addEmptyBottles(int amount) {
        if (amount <= 0) {
            return 0;
        }
        int room = Integer.MAX_VALUE - emptyBottles;
        int accept = amount > room ? room : amount;
        if (accept <= 0) {
            return 0;
        }
        emptyBottles += accept;
        markDirty();
        return accept;
    }

    /**
     * Takes up to amount bottles in queue order across XP values. With queue {7:3, 10:5} and
     * amount 4 it returns {7:3, 10:1} and leaves {10:4}. Entries with non-positive counts met
     * along the way are removed.
     */
    public Map<Integer, Integer> withdrawFilledBottleBatch(int amount) {
        Map<Integer, Integer> removed = new LinkedHashMap<>();
        if (amount <= 0 || filledBottleQueue.isEmpty()) {
            return removed;
        }
        int remaining = amount;
        Iterator<Map.Entry<Integer, Integer>> iterator = filledBottleQueue.entrySet().iterator();
        boolean dirty = false;
        while (remaining > 0 && iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            int xp = entry.getKey();
            int available = entry.getValue();
            if (available <= 0) {
                iterator.remove();
                dirty = true;
                continue;
            }
            int take = Math.min(available, remaining);
            if (take > 0) {
                removed.merge(xp, take, Integer::sum);
                available -= take;
                remaining -= take;
                dirty = true;
            }
            if (available <= 0) {
                iterator.remove();
            } else {
                entry.setValue(available);
            }
        }
        if (dirty) {
            markDirty();
        }
        return removed;
    }

    /**
     * Takes, for each queued XP value, the smaller of what is queued and what the plan asks. Plan
     * keys missing from the queue are ignored. With queue {7:3, 10:5} and plan {10:2, 5:4} it
     * returns {10:2} and leaves {7:3, 10:3}. The whole queue is walked, so any non-positive entry
     * is removed.
     */
    public Map<Integer, Integer> withdrawFilledBottleBatch(Map<Integer, Integer> plan) {
        Map<Integer, Integer> removed = new LinkedHashMap<>();
        if (plan == null || plan.isEmpty() || filledBottleQueue.isEmpty()) {
            return removed;
        }
        boolean dirty = false;
        Iterator<Map.Entry<Integer, Integer>> iterator = filledBottleQueue.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            int available = entry.getValue();
            if (available <= 0) {
                iterator.remove();
                dirty = true;
                continue;
            }
            int xp = entry.getKey();
            Integer desiredObj = plan.get(xp);
            if (desiredObj == null || desiredObj <= 0) {
                continue;
            }
            int take = Math.min(available, desiredObj);
            if (take <= 0) {
                continue;
            }
            removed.merge(xp, take, Integer::sum);
            available -= take;
            dirty = true;
            if (available <= 0) {
                iterator.remove();
            } else {
                entry.setValue(available);
            }
        }
        if (dirty) {
            markDirty();
        }
        return removed;
    }

    /**
     * Returns only the bottle count, discarding which XP values were taken.
     */
    public int withdrawFilledBottles(int amount) {
        Map<Integer, Integer> removed = withdrawFilledBottleBatch(amount);
        int total = 0;
        for (Integer amt : removed.values()) {
            if (amt != null && amt > 0) {
                total += amt;
            }
        }
        return total;
    }

    /**
     * Adds each valid entry with saturating counts and skips invalid ones. It saves only if at
     * least one entry was merged.
     */
    public void depositFilledBottleBatch(Map<Integer, Integer> batch) {
        if (batch == null || batch.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (Map.Entry<Integer, Integer> entry : batch.entrySet()) {
            Integer xp = entry.getKey();
            Integer count = entry.getValue();
            if (xp == null || xp <= 0 || count == null || count <= 0) {
                continue;
            }
            mergeFilledBottleCount(xp, count);
            changed = true;
        }
        if (changed) {
            markDirty();
        }
    }

    /**
     * Moves stored XP into bottles, capped at fillRate per call; a fillRate of 0 or less means no
     * cap. A non-positive experiencePerBottle makes the call do nothing.
     */
    public void processExperience(int fillRate, int experiencePerBottle) {
        if (experiencePerBottle <= 0) {
            return;
        }
        long pool = storedExperience;
        // Nothing to do when no XP is stored and no bottle is part-filled.
        if (pool <= 0L && bottleProgress <= 0) {
            return;
        }
        long available = fillRate <= 0 ? pool : Math.min(pool, fillRate);
        boolean changed = false;
        // Runs while there is XP left to move or a full bottle to flush, and while a bottle is in
        // progress or an empty one can be taken. Example with experiencePerBottle 7, progress 0, stored
        // 20, fillRate 10 and 2 empties: one bottle fills with 7 and is queued, the next takes the
        // remaining 3, and the call ends with progress 3, stored 10 and 0 empties.
        while ((available > 0L || bottleProgress >= experiencePerBottle) && (emptyBottles > 0 || bottleProgress > 0)) {
            // Starting a fresh bottle uses up one empty; a part-filled bottle continues without
            // using one.
            if (bottleProgress <= 0) {
                if (emptyBottles <= 0) {
                    break;
                }
                emptyBottles--;
                changed = true;
            }
            if (bottleProgress >= experiencePerBottle) {
                bottleProgress -= experiencePerBottle;
                changed |= enqueueFilledBottle(experiencePerBottle);
                continue;
            }
            if (available <= 0L || storedExperience <= 0L) {
                break;
            }
            int needed = experiencePerBottle - bottleProgress;
            // The transfer is bounded by the room left in the bottle, the per-call budget and the
            // stored XP, and each bound fits in an int before the cast.
            int transfer = (int) Math.min(needed, Math.min(available, Integer.MAX_VALUE));
            if (transfer > storedExperience) {
                transfer = (int) Math.min(storedExperience, Integer.MAX_VALUE);
            }
            if (transfer <= 0) {
                break;
            }
            bottleProgress += transfer;
            storedExperience -= transfer;
            available -= transfer;
            changed = true;
        }
        // Leaves bottleProgress below experiencePerBottle by queueing each full bottle still held,
        // without using empties; a loaded progress of 15 at 7 per bottle queues two and leaves 1.
        while (bottleProgress >= experiencePerBottle) {
            bottleProgress -= experiencePerBottle;
            changed |= enqueueFilledBottle(experiencePerBottle);
        }
        if (changed) {
            markDirty();
        }
    }
    public boolean isActive() {
        World w = location.getWorld();
        if (w == null) return false;
        // Shifting right by 4 gives the chunk index and rounds down for negatives, so block x -17
        // maps to chunk -2. Returns false instead of looking up a block in an unloaded chunk.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        if (!w.isChunkLoaded(chunkX, chunkZ)) return false;
        Block b = w.getBlockAt(location);
        return isActive(w, b);
    }

    /**
     * Active only for an actual hopper block in an enabled world, and, when the plugin requires
     * it, only while the owner is online.
     */
    public boolean isActive(World w, Block b) {
        if (w == null || b == null) return false;
        if (b.getType() != Material.HOPPER) return false;
        if (ImprovedHoppers.get().worldDisabled(w)) return false;
        if (ImprovedHoppers.get().isRequireOwnerOnline()) {
            Player p = Bukkit.getPlayer(owner);
            if (p == null) return false;
        }
        return true;
    }

    /**
     * STORAGE and FUEL targets need an inventory and must not be a hopper, dropper, dispenser or
     * any furnace type; VOID always passes and any other type fails.
     */
    public static boolean isValidTarget(LinkType type, Block b) {
        switch (type) {
            case STORAGE:
            case FUEL:
                if (InventoryUtils.getInventory(b) == null) return false;
                var t = b.getType();
                return !(t == Material.HOPPER || t == Material.DROPPER || t == Material.DISPENSER || t == Material.FURNACE || MaterialCompat.isBlastFurnace(t) || MaterialCompat.isSmoker(t));
            case VOID:
                return true;
            default:
                return false;
        }
    }
    /**
     * A non-negative userLimit overrides the config limit, and a negative config value (the
     * default -1) means no limit. The list is created before the check, so a limit of 0 returns
     * false but leaves an empty list for the material.
     */
    public boolean addLink(Material m, Link l, int userLimit) {
        List<Link> list = filters.computeIfAbsent(m, k -> new ArrayList<>());
        int limit = userLimit >= 0 ? userLimit : ImprovedHoppers.get().getConfig().getInt("general.limits.linksPerMaterial", -1);
        if (limit >= 0 && list.size() >= limit) return false;
        list.add(l);
        markFiltersDirty();
        markDirty();
        return true;
    }
    public boolean addLink(Material m, Link l) { return addLink(m, l, -1); }
    /**
     * Fuel links have no limit and do not change the filter count.
     */
    public void addFuelLink(Link l) { fuelLinks.add(l); markDirty(); }
    public void markFiltersDirty() { filtersDirty = true; }
    /**
     * Every saved change goes through here, and each call asks the plugin to save nodes
     * asynchronously.
     */
    public void markDirty() { ImprovedHoppers.get().saveNodesAsync(); }

    private boolean enqueueFilledBottle(int experiencePerBottle) {
        if (experiencePerBottle <= 0) {
            return false;
        }
        mergeFilledBottleCount(experiencePerBottle, 1);
        return true;
    }

    /**
     * Adds counts with saturation, so MAX_VALUE - 1 plus 5 stays at Integer.MAX_VALUE.
     */
    private void mergeFilledBottleCount(int experiencePerBottle, int count) {
        if (experiencePerBottle <= 0 || count <= 0) {
            return;
        }
        filledBottleQueue.merge(experiencePerBottle, count, (existing, delta) -> {
            long combined = (long) existing + delta;
            if (combined > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) combined;
        });
    }

    // Keeps the cached filter count in sync with changes to the filter map.
    private final class TrackedFilterMap extends HashMap<Material, List<Link>> {
        /**
         * Marks dirty only when a different list object is stored; putting the same list back
         * changes nothing. computeIfAbsent, merge and compute are not overridden here.
         */
        @Override
        public List<Link> put(Material key, List<Link> value) {
            List<Link> previous = super.put(key, value);
            if (previous != value) {
                markFiltersDirty();
            }
            return previous;
        }

        @Override
        public void putAll(Map<? extends Material, ? extends List<Link>> m) {
            if (m == null || m.isEmpty()) {
                return;
            }
            super.putAll(m);
            markFiltersDirty();
        }

        @Override
        public List<Link> remove(Object key) {
            List<Link> removed = super.remove(key);
            if (removed != null) {
                markFiltersDirty();
            }
            return removed;
        }

        @Override
        public void clear() {
            // Clearing an empty map leaves the cached count valid.
            if (isEmpty()) {
                return;
            }
            super.clear();
            markFiltersDirty();
        }
    }
    public void openMenu(Player p) { HopperMainMenu.open(p, this); }
    public boolean withinDistance(Location other) {
        int def = ImprovedHoppers.get().getDefaultLinkDistance();
        return withinDistance(other, def);
    }

    /**
     * A positive global maximum caps the limit and replaces a configured value of 0 or less: with
     * global 32, configured 50 or 0 both give 32. With no global maximum, a limit of 0 or less
     * means any distance in the same world. Squared distances avoid a square root.
     */
    public boolean withinDistance(Location other, int configured) {
        int limit = configured;
        int globalMax = ImprovedHoppers.get().getMaxLinkDistance();
        if (globalMax > 0 && (limit <= 0 || limit > globalMax)) {
            limit = globalMax;
        }
        if (other == null || other.getWorld() == null) return false;
        if (!other.getWorld().equals(location.getWorld())) return false;
        if (limit <= 0) return true;
        return other.distanceSquared(location) <= (limit * limit);
    }

    public boolean isParticlesEnabled() { return particles; }
    public boolean isFilterParticlesEnabled() { return filterParticles; }
    public void setFilterParticles(boolean v) { filterParticles = v; }
    public void setParticles(boolean v) { particles = v; }
    public void showParticles(Player player) { showParticles(player, null); }
    /**
     * Draws a line from just above the hopper's centre to each link target, in the OK colour when
     * valid and the missing colour otherwise. VOID links count as valid and point 0.3 above the
     * start. Links in unloaded chunks are skipped entirely. With onlyMaterial set, only that
     * material's links are drawn and fuel links are left out.
     */
    public void showParticles(Player player, @org.jetbrains.annotations.Nullable Material onlyMaterial) {
        ImprovedHoppers plugin = ImprovedHoppers.get();
        ImprovedHoppers.RgbColor particleColor = plugin.getGuiParticlesColor();
        ImprovedHoppers.RgbColor missingColor = plugin.getGuiParticlesMissingColor();
        int okR = particleColor.r();
        int okG = particleColor.g();
        int okB = particleColor.b();
        int badR = missingColor.r();
        int badG = missingColor.g();
        int badB = missingColor.b();
        Location base = location.clone().add(0.5, 0.7, 0.5);
        if (onlyMaterial != null) {
            List<Link> linksOfMat = filters.get(onlyMaterial);
            if (linksOfMat != null) {
                for (var link : linksOfMat) {
                    boolean valid = link.getType() == LinkType.VOID;
                    Location target = base.clone().add(0, 0.3, 0);
                    if (link.getType() != LinkType.VOID) {
                        Location storage = link.resolveLocation();
                        if (storage == null) {
                            valid = false;
                        } else {
                            World sw = storage.getWorld();
                            if (sw == null) {
                                valid = false;
                            } else {
                                int sx = storage.getBlockX() >> 4;
                                int sz = storage.getBlockZ() >> 4;
                                // Skips drawing and outlining this link rather than loading its
                                // chunk.
                                if (!sw.isChunkLoaded(sx, sz)) continue;
                                valid = withinDistance(storage);
                                target = storage.clone().add(0.5, 0.5, 0.5);
                            }
                        }
                    }
                    int r = valid ? okR : badR;
                    int g = valid ? okG : badG;
                    int bcol = valid ? okB : badB;
                    Particles.drawLine(base, target, r, g, bcol);
                    outlineLink(link, valid, okR, okG, okB, badR, badG, badB);
                }
            }
            return;
        }

        for (var entry : filters.entrySet()) {
            for (var link : entry.getValue()) {
                boolean valid = link.getType() == LinkType.VOID;
                Location target = base.clone().add(0, 0.3, 0);
                if (link.getType() != LinkType.VOID) {
                    Location storage = link.resolveLocation();
                    if (storage == null) {
                        valid = false;
                    } else {
                        World sw = storage.getWorld();
                        if (sw == null) {
                            valid = false;
                        } else {
                            int sx = storage.getBlockX() >> 4;
                            int sz = storage.getBlockZ() >> 4;
                            if (!sw.isChunkLoaded(sx, sz)) continue;
                            valid = withinDistance(storage);
                            target = storage.clone().add(0.5, 0.5, 0.5);
                        }
                    }
                }
                int r = valid ? okR : badR;
                int g = valid ? okG : badG;
                int bcol = valid ? okB : badB;
                Particles.drawLine(base, target, r, g, bcol);
                outlineLink(link, valid, okR, okG, okB, badR, badG, badB);
            }
        }
        // Fuel links start as valid, and resolution and distance decide the colour just as for
        // filter links.
        for (var fl : fuelLinks) {
            boolean valid = true;
            Location target = base.clone().add(0, 0.3, 0);
            Location storage = fl.resolveLocation();
            if (storage == null) {
                valid = false;
            } else {
                World sw = storage.getWorld();
                if (sw == null) {
                    valid = false;
                } else {
                    int sx = storage.getBlockX() >> 4;
                    int sz = storage.getBlockZ() >> 4;
                    if (!sw.isChunkLoaded(sx, sz)) continue;
                    valid = withinDistance(storage);
                    target = storage.clone().add(0.5, 0.5, 0.5);
                }
            }
            int r = valid ? okR : badR;
            int g = valid ? okG : badG;
            int bcol = valid ? okB : badB;
            Particles.drawLine(base, target, r, g, bcol);
            outlineLink(fl, valid, okR, okG, okB, badR, badG, badB);
        }
    }
    /**
     * Picks one display mode and returns after it: item particles for players in visualizer
     * sessions on this material, else item particles for all nearby players if particles are on,
     * else a single dust trail if filter particles are on.
     */
    public void visualizeTransfer(Material type, Location src, Location dest) {
        if (src == null || dest == null) return;

        List<Player> sessionViewers = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.getWorld().equals(src.getWorld())) continue;
            // 64 * 64 is 4096, so only players within 64 blocks of the source count.
            if (p.getLocation().distanceSquared(src) > 64 * 64) continue;
            Material f = VisualizerSessions.get(p.getUniqueId());
            if (f != null && f == type) sessionViewers.add(p);
        }

        if (!sessionViewers.isEmpty()) {
            for (Player p : sessionViewers) {
                // The loop variable is not passed on, so the same transfer is drawn once for each
                // viewer.
                Particles.drawItemTransfer(src, dest, new ItemStack(type));
            }
            return;
        }

        if (isParticlesEnabled()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.getWorld().equals(src.getWorld())) continue;
                if (p.getLocation().distanceSquared(src) > 64 * 64) continue;
                Particles.drawItemTransfer(src, dest, new ItemStack(type));
            }
            return;
        }

        if (isFilterParticlesEnabled()) {
            ImprovedHoppers.RgbColor transferColor =
                    ImprovedHoppers.get().getGuiTransferParticlesColor();
            Particles.drawDustTransfer(
                    src,
                    dest,
                    transferColor.r(),
                    transferColor.g(),
                    transferColor.b());
        }
    }
    /**
     * Outlines the link's first block and also its second block if that is a separate block.
     */
    private void outlineLink(Link link,
                             boolean valid,
                             int okR,
                             int okG,
                             int okB,
                             int badR,
                             int badG,
                             int badB) {
        Location primary = link.getLocation();
        outlineChest(primary, valid, okR, okG, okB, badR, badG, badB);
        Location secondary = link.getSecondLocation();
        if (secondary != null && (primary == null || !LocationUtils.sameBlock(primary, secondary))) {
            outlineChest(secondary, valid, okR, okG, okB, badR, badG, badB);
        }
    }

    /**
     * Only chest blocks are outlined; a missing location or any other block type is ignored.
     */
    private void outlineChest(Location loc,
                               boolean valid,
                               int okR,
                               int okG,
                               int okB,
                               int badR,
                               int badG,
                               int badB) {
        if (loc == null) return;
        Block block = loc.getBlock();
        if (block.getType() != Material.CHEST) return;
        int r = valid ? okR : badR;
        int g = valid ? okG : badG;
        int b = valid ? okB : badB;
        Particles.outlineDoubleChest(block, r, g, b);
    }
    /**
     * Snapshots item counts for the hopper, the block above it and every link target that
     * resolves. Entries are keyed by block location, so a container reached twice is stored once,
     * and empty inventories are left out.
     */
    public Map<Location, Map<Material, Integer>> getContainerInventories() {
        Map<Location, Map<Material, Integer>> out = new HashMap<>();

        Block hopperBlock = location.getBlock();
        addInventory(out, hopperBlock);
        Block above = hopperBlock.getRelative(BlockFace.UP);
        addInventory(out, above);

        for (var list : filters.values()) {
            for (var link : list) {
                Location targetLoc = link.resolveLocation();
                if (targetLoc == null) continue;
                addInventory(out, targetLoc.getBlock());
            }
        }
        for (var link : fuelLinks) {
            Location targetLoc = link.resolveLocation();
            if (targetLoc == null) continue;
            addInventory(out, targetLoc.getBlock());
        }
        return out;
    }
    private void addInventory(Map<Location, Map<Material, Integer>> map, Block b) {
        if (b == null) return;
        Inventory inv = InventoryUtils.getInventory(b);
        if (inv == null) return;
        Map<Material, Integer> counts = new HashMap<>();
        // Stacks of the same material are summed, so two stacks of 64 and one of 10 give 138.
        for (ItemStack it : inv.getContents()) {
            if (it == null || it.getType() == Material.AIR) continue;
            counts.merge(it.getType(), it.getAmount(), Integer::sum);
        }
        if (!counts.isEmpty()) {
            // Keys use the normalised block location; if that comes back null, the counts are
            // dropped.
            Location key = LocationUtils.blockLocation(b.getLocation());
            if (key == null) {
                return;
            }
            map.put(key, counts);
        }
    }
}
