/*
 * Stores hopper nodes over JDBC in five tables (hoppers, trusted, filters, fuel_links,
 * experience_bottles); subclasses supply the connection, table setup and a log label. loadAll
 * reads the hoppers table first and indexes each node by its row id, so the other tables can
 * attach trusted players, filters, fuel links and bottle queues through hopper_id. saveAll matches
 * nodes to rows by hopper UUID, updates or inserts each one, rewrites its child rows by deleting
 * then inserting, and removes rows that no node matched, all in one transaction. A failed load
 * sets a flag that stops all later saves.
 */
package net.norvolio.improvedhoppers.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.FurnaceSlot;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.model.TransferMode;
import net.norvolio.improvedhoppers.model.VirtualSmelter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

abstract class AbstractSqlDataStore implements DataStore {
    protected final ImprovedHoppers plugin;
    /**
     * Set when loadAll could not read every table. saveAll then writes nothing, so rows that were
     * not read are not replaced by the partial set in memory.
     */
    private volatile boolean loadFailed;

    protected AbstractSqlDataStore(ImprovedHoppers plugin){
        this.plugin = plugin;
    }

    /**
     * Each loadAll and saveAll opens one connection here and closes it through try-with-resources.
     */
    protected abstract Connection getConnection() throws SQLException;

    /**
     * Called at the start of both loadAll and saveAll, before any query, so it runs on every load
     * and every save.
     */
    protected abstract void init();

    @Override
    public Map<LocationKey, HopperNode> loadAll() {
        init();
        Map<LocationKey, HopperNode> map = new HashMap<>();
        // Keyed by the hoppers.id column, which the child tables reference as hopper_id; a hopper
        // row skipped below never enters this map, so its child rows are ignored.
        Map<Integer, HopperNode> byId = new HashMap<>();
        // Holds the scalar experience columns per row id until the experience_bottles rows are
        // merged in.
        Map<Integer, ExperienceRecord> xpData = new HashMap<>();
        try (Connection c = getConnection()){
            try (Statement st = c.createStatement()){
                ResultSet r = st.executeQuery("SELECT * FROM hoppers");
                while (r.next()){
                    String worldName = r.getString("world");
                    World w = Bukkit.getWorld(worldName);
                    int x = r.getInt("x");
                    int y = r.getInt("y");
                    int z = r.getInt("z");
                    // A world that Bukkit does not know, such as one not loaded, skips the row
                    // with a warning.
                    if (w == null){
                        plugin.getLogger().warning("Skipping hopper at " + x + "," + y + "," + z + " in unknown world '" + worldName + "'.");
                        continue;
                    }
                    String ownerStr = r.getString("owner");
                    UUID owner;
                    try {
                        owner = UUID.fromString(ownerStr);
                    } catch (Exception ex){
                        plugin.getLogger().warning("Skipping hopper at " + x + "," + y + "," + z + " due to invalid owner '" + ownerStr + "'.");
                        continue;
                    }
                    Location loc = new Location(w, x, y, z);

                    // A null or unparsable hopper_uuid is passed to the node as null, and a save
                    // is requested after loading so the row is rewritten.
                    UUID hopperUuid = null;
                    boolean missingHopperId = false;
                    try {
                        String hopperIdValue = r.getString("hopper_uuid");
                        if (hopperIdValue != null){
                            hopperUuid = UUID.fromString(hopperIdValue);
                        } else {
                            missingHopperId = true;
                        }
                    } catch (Exception ignored){
                        missingHopperId = true;
                    }

                    HopperNode n = new HopperNode(loc, owner, hopperUuid);
                    if (missingHopperId) {
                        plugin.requestPostLoadSave();
                    }
                    String name = r.getString("name");
                    if (name != null && !name.trim().isEmpty()) n.setName(name);

                    // A null maxPower uses the configured default, and a null power then equals
                    // the cap, so a row with neither starts full, for example 1000 of 1000.
                    int savedMax = r.getInt("maxPower");
                    if (r.wasNull()) savedMax = plugin.getPowerManager().getDefaultMaxPower();
                    int savedPower = r.getInt("power");
                    if (r.wasNull()) savedPower = savedMax;
                    n.loadPower(savedMax, savedPower);

                    int cr = r.getInt("colorR");
                    int cg = r.getInt("colorG");
                    int cb = r.getInt("colorB");
                    // wasNull reports only on the last column read, colorB, so the colour is
                    // applied whenever colorB is not null.
                    if (!r.wasNull()) n.setColor(cr, cg, cb);


                    try {
                        String tier = r.getString("smelterTier");
                        // An unknown tier name makes valueOf throw, and the node keeps the tier it
                        // was built with.
                        if (tier != null) n.setSmelterTier(VirtualSmelter.Tier.valueOf(tier));
                    } catch (Exception ignored){}

                    int smeltUnlocked = r.getInt("smeltUnlocked");
                    // A null column unlocks smelting unless purchaseRequired is true; a stored 1
                    // unlocks it, and any other number locks it.
                    if (r.wasNull()){
                        n.setSmeltUnlocked(!plugin.getConfig().getBoolean("general.hopper.smelt.purchaseRequired", false));
                    } else {
                        n.setSmeltUnlocked(smeltUnlocked == 1);
                    }

                    int trustSlots = r.getInt("trustSlots");
                    // A null trustSlots falls back to general.limits.defaultTrusted, or 1 when
                    // that key is not set.
                    if (r.wasNull()) trustSlots = plugin.getConfig().getInt("general.limits.defaultTrusted", 1);
                    n.setTrustSlots(trustSlots);

                    String modeStr = r.getString("transferMode");
                    if (modeStr != null){
                        // An unknown mode name is ignored and the node keeps its current mode.
                        try {
                            n.setTransferMode(TransferMode.valueOf(modeStr));
                        } catch (Exception ignored){}
                    }

                    long storedXp = r.getLong("experienceStored");
                    // Null experience columns count as 0, and ExperienceRecord raises negative
                    // values to 0.
                    if (r.wasNull()) storedXp = 0L;
                    int xpProgress = r.getInt("experienceProgress");
                    if (r.wasNull()) xpProgress = 0;
                    int xpEmpties = r.getInt("experienceEmpties");
                    if (r.wasNull()) xpEmpties = 0;
                    int xpQueued = r.getInt("experienceQueued");
                    if (r.wasNull()) xpQueued = 0;
                    int hopperId = r.getInt("id");
                    xpData.put(hopperId, new ExperienceRecord(storedXp, xpProgress, xpEmpties, xpQueued));

                    // If two rows share a location, the later one replaces the earlier here,
                    // though both stay in byId and still receive their child rows.
                    map.put(LocationKey.of(w, x, y, z), n);
                    byId.put(hopperId, n);
                }
                r.close();
            }

            try (PreparedStatement ps = c.prepareStatement("SELECT hopper_id, uuid, role FROM trusted")){
                ResultSet r = ps.executeQuery();
                while (r.next()){
                    HopperNode n = byId.get(r.getInt("hopper_id"));
                    if (n == null) continue;
                    // A malformed player UUID drops only that row; a null, blank or unknown role
                    // falls back to VIEW.
                    try {
                        UUID u = UUID.fromString(r.getString("uuid"));
                        HopperNode.HopperRole role = HopperNode.HopperRole.VIEW;
                        String roleStr = r.getString("role");
                        if (roleStr != null && !roleStr.trim().isEmpty()){
                            try {
                                role = HopperNode.HopperRole.valueOf(roleStr);
                            } catch (IllegalArgumentException ignored){
                                role = HopperNode.HopperRole.VIEW;
                            }
                        }
                        n.getTrusted().put(u, role);
                    } catch (Exception ignored){}
                }
            }

            // Sorting by material and idx appends each material's links in the order saveFilters
            // numbered them.
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM filters ORDER BY hopper_id, material, idx")){
                ResultSet r = ps.executeQuery();
                while (r.next()){
                    HopperNode n = byId.get(r.getInt("hopper_id"));
                    if (n == null) continue;
                    try {
                        Material m = Material.valueOf(r.getString("material"));
                        String wName = r.getString("world");
                        // A row with no world is the placeholder that saveFilters writes for a
                        // material without links; it restores the empty list.
                        if (wName == null){
                            n.getFilters().computeIfAbsent(m, k->new ArrayList<>());
                            continue;
                        }
                        LinkType lt = LinkType.valueOf(r.getString("type"));
                        String slotStr = r.getString("slot");
                        // A null slot loads as INPUT; a bad type or slot name drops that row
                        // through the catch below.
                        FurnaceSlot fs = FurnaceSlot.valueOf(slotStr != null ? slotStr : "INPUT");
                        boolean smelt = (r.getInt("smelt") == 1);
                        int tx = r.getInt("tx");
                        int ty = r.getInt("ty");
                        int tz = r.getInt("tz");
                        Integer tx2 = getNullableInt(r, "tx2");
                        Integer ty2 = getNullableInt(r, "ty2");
                        Integer tz2 = getNullableInt(r, "tz2");

                        Link link = new Link(lt, wName, tx, ty, tz, tx2, ty2, tz2, fs);
                        link.setSmelt(smelt);

                        List<Link> list = n.getFilters().computeIfAbsent(m, k->new ArrayList<>());
                        list.add(link);
                    } catch (Exception ignored){}
                }
            }

            // These rows have no per-row catch, so a SQLException here goes to the outer handler,
            // which sets loadFailed and stops the remaining reads.
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM fuel_links ORDER BY hopper_id, idx")){
                ResultSet r = ps.executeQuery();
                while (r.next()){
                    HopperNode n = byId.get(r.getInt("hopper_id"));
                    if (n == null) continue;
                    String wName = r.getString("world");
                    int tx = r.getInt("tx");
                    int ty = r.getInt("ty");
                    int tz = r.getInt("tz");
                    Integer tx2 = getNullableInt(r, "tx2");
                    Integer ty2 = getNullableInt(r, "ty2");
                    Integer tz2 = getNullableInt(r, "tz2");
                    Link link = new Link(LinkType.FUEL, wName, tx, ty, tz, tx2, ty2, tz2, FurnaceSlot.INPUT);
                    n.getFuelLinks().add(link);
                }
            }
            // A failure here is logged and swallowed, so the hoppers still load with their other
            // data intact; saves are held back as for any other failed read.
            try (PreparedStatement ps = c.prepareStatement("SELECT hopper_id, xp, count FROM experience_bottles ORDER BY hopper_id")) {
                ResultSet r = ps.executeQuery();
                while (r.next()) {
                    int hopperId = r.getInt("hopper_id");
                    ExperienceRecord record = xpData.get(hopperId);
                    // Bottle rows for a hopper that was skipped above have no record and are
                    // dropped.
                    if (record == null) continue;
                    int xp = r.getInt("xp");
                    // Rows with a null or non-positive xp, or a count of 0 or less, are skipped,
                    // the same rule saveExperienceBottles uses when writing.
                    if (r.wasNull() || xp <= 0) continue;
                    int count = r.getInt("count");
                    if (count <= 0) continue;
                    record.add(xp, count);
                }
            } catch (SQLException ex) {
                loadFailed = true;
                plugin.getLogger().warning("Failed to read experience bottles (" + getLogLabel() + "): " + ex.getMessage());
            }
            for (Map.Entry<Integer, HopperNode> entry : byId.entrySet()) {
                HopperNode node = entry.getValue();
                ExperienceRecord record = xpData.get(entry.getKey());
                if (record == null) {
                    node.loadExperience(0L, 0, 0, new LinkedHashMap<>());
                    continue;
                }
                // buildQueue uses the bottle rows when any exist, and otherwise the single
                // experienceQueued count.
                Map<Integer, Integer> queue = record.buildQueue();
                node.loadExperience(record.stored, record.progress, record.empties, queue);
            }

        } catch (SQLException ex){
            // Any failure before the bottles step ends loading here, and the map returned holds
            // only the nodes read so far, some possibly without child data.
            loadFailed = true;
            plugin.getLogger().warning("Failed to load " + getLogLabel() + " data: " + ex.getMessage());
        }
        return map;
    }

    @Override
    public void saveAll(Collection<HopperNode> all) {
        // Nothing in this class clears the flag, so every later call returns here.
        if (loadFailed) {
            plugin.getLogger().warning("Not saving " + getLogLabel() + " data, as it could not all be loaded.");
            return;
        }
        init();
        try (Connection c = getConnection()){
            // All updates, inserts and deletes go in one transaction committed at the end; on a
            // SQLException the commit is skipped.
            c.setAutoCommit(false);

            // Maps the hopper UUIDs already stored to their row ids. Rows with a null or malformed
            // UUID are keyed by a fresh random UUID that no node has, so the loop below deletes
            // them; their node was given a new id on load and is inserted anew.
            Map<UUID, Integer> existingIds = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT id, hopper_uuid FROM hoppers")){
                ResultSet r = ps.executeQuery();
                while (r.next()){
                    String hopperId = r.getString("hopper_uuid");
                    try {
                        UUID uuid = UUID.fromString(hopperId);
                        existingIds.put(uuid, r.getInt("id"));
                    } catch (IllegalArgumentException | NullPointerException ignored){
                        existingIds.put(UUID.randomUUID(), r.getInt("id"));
                    }
                }
            }

            try (PreparedStatement updateHopper = c.prepareStatement(
                    "UPDATE hoppers SET hopper_uuid=?,world=?,x=?,y=?,z=?,owner=?,name=?,power=?,maxPower=?,smelterTier=?,smeltUnlocked=?,colorR=?,colorG=?,colorB=?,trustSlots=?,transferMode=?,experienceStored=?,experienceProgress=?,experienceEmpties=?,experienceQueued=? WHERE id=?");
                 PreparedStatement insertHopper = c.prepareStatement(
                         "INSERT INTO hoppers(hopper_uuid,world,x,y,z,owner,name,power,maxPower,smelterTier,smeltUnlocked,colorR,colorG,colorB,trustSlots,transferMode,experienceStored,experienceProgress,experienceEmpties,experienceQueued) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                         Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement deleteTrusted = c.prepareStatement("DELETE FROM trusted WHERE hopper_id=?");
                 PreparedStatement deleteFilters = c.prepareStatement("DELETE FROM filters WHERE hopper_id=?");
                 PreparedStatement deleteFuelLinks = c.prepareStatement("DELETE FROM fuel_links WHERE hopper_id=?");
                 PreparedStatement deleteExperienceBottles = c.prepareStatement("DELETE FROM experience_bottles WHERE hopper_id=?");
                 PreparedStatement deleteHopper = c.prepareStatement("DELETE FROM hoppers WHERE id=?")){

                for(HopperNode n : all){
                    // Removing each matched id leaves only rows with no node in memory, and those
                    // are deleted after the loop; with rows A(1) and B(2) and nodes A and C, row 1
                    // is updated, C is inserted and row 2 is deleted.
                    Integer id = existingIds.remove(n.getId());
                    if (id == null) {
                        bindHopperParams(insertHopper, n);
                        insertHopper.executeUpdate();
                        // The new row's id comes from the generated keys; if the driver returns
                        // none, id stays null and the node's child rows are not written.
                        ResultSet keys = insertHopper.getGeneratedKeys();
                        if (keys.next()) {
                            id = keys.getInt(1);
                        }
                        keys.close();
                    } else {
                        bindHopperParams(updateHopper, n);
                        // Parameter 21 is the WHERE id, placed after the 20 values that
                        // bindHopperParams binds.
                        updateHopper.setInt(21, id);
                        updateHopper.executeUpdate();
                    }

                    if (id == null) continue;

                    // Child rows are deleted and then inserted again, so they match the node's
                    // current state; for a newly inserted hopper the deletes find nothing.
                    deleteRelated(deleteTrusted, id);
                    deleteRelated(deleteFilters, id);
                    deleteRelated(deleteFuelLinks, id);
                    deleteRelated(deleteExperienceBottles, id);

                    saveTrusted(c, id, n);
                    saveFilters(c, id, n);
                    saveFuelLinks(c, id, n);
                    saveExperienceBottles(c, id, n);
                }

                // Rows that no node matched lose their child rows first, then the hopper row
                // itself.
                for (int id : existingIds.values()) {
                    deleteRelated(deleteTrusted, id);
                    deleteRelated(deleteFilters, id);
                    deleteRelated(deleteFuelLinks, id);
                    deleteRelated(deleteExperienceBottles, id);
                    deleteHopper.setInt(1, id);
                    deleteHopper.executeUpdate();
                }
            }

            c.commit();
        } catch (SQLException ex){
            // On failure only a warning is logged, and no commit takes place.
            plugin.getLogger().warning("Failed to save " + getLogLabel() + " data: " + ex.getMessage());
        }
    }

        /**
         * Names the backing store in the log messages above.
         */
        protected abstract String getLogLabel();

    /**
     * Indexes 1 to 20 follow the column order shared by the UPDATE and INSERT statements; a change
     * here needs the same change in both SQL strings and in the WHERE index of 21.
     */
    private void bindHopperParams(PreparedStatement ps, HopperNode n) throws SQLException {
        ps.setString(1, n.getId().toString());
        ps.setString(2, n.getLocation().getWorld().getName());
        ps.setInt(3, n.getLocation().getBlockX());
        ps.setInt(4, n.getLocation().getBlockY());
        ps.setInt(5, n.getLocation().getBlockZ());
        ps.setString(6, n.getOwner().toString());
        ps.setString(7, n.getName());
        // Power is read through the PowerManager, not from the node directly.
        ps.setInt(8, plugin.getPowerManager().get(n));
        ps.setInt(9, n.getMaxPower());
        ps.setString(10, n.getSmelter().getTier().name());
        ps.setInt(11, n.isSmeltUnlocked() ? 1 : 0);
        ps.setInt(12, n.getColorR());
        ps.setInt(13, n.getColorG());
        ps.setInt(14, n.getColorB());
        ps.setInt(15, n.getTrustSlots());
        ps.setString(16, n.getTransferMode().name());
        ps.setLong(17, n.getStoredExperience());
        ps.setInt(18, n.getBottleProgress());
        ps.setInt(19, n.getEmptyBottleCount());
        ps.setInt(20, n.getQueuedExperienceBottles());
    }

    private void deleteRelated(PreparedStatement ps, int hopperId) throws SQLException {
        ps.setInt(1, hopperId);
        ps.executeUpdate();
    }

    /**
     * Returns Java null for SQL NULL, where getInt alone would give 0.
     */
    private Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private void saveTrusted(Connection c, int id, HopperNode n) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO trusted(hopper_id, uuid, role) VALUES(?,?,?)")){
            for(Map.Entry<UUID, HopperNode.HopperRole> entry : n.getTrusted().entrySet()){
                ps.setInt(1, id);
                ps.setString(2, entry.getKey().toString());
                HopperNode.HopperRole role = entry.getValue();
                // A null role is stored as NULL, which loadAll reads back as VIEW.
                ps.setString(3, role != null ? role.name() : null);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void saveFilters(Connection c, int id, HopperNode n) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO filters(hopper_id, material, idx, type, slot, smelt, world, tx, ty, tz, tx2, ty2, tz2) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)")){
            for(Map.Entry<Material, List<Link>> e : n.getFilters().entrySet()){
                String mat = e.getKey().name();
                int idx = 0;
                List<Link> links = e.getValue();
                // An empty link list is stored as one placeholder row with a NULL world, so
                // loadAll can bring back the material with no links; idx restarts at 0 for each
                // material.
                if (links.isEmpty()){
                    ps.setInt(1, id);
                    ps.setString(2, mat);
                    ps.setInt(3, idx);
                    ps.setString(4, LinkType.STORAGE.name());
                    ps.setString(5, FurnaceSlot.INPUT.name());
                    ps.setInt(6, 0);
                    ps.setNull(7, Types.VARCHAR);
                    ps.setNull(8, Types.INTEGER);
                    ps.setNull(9, Types.INTEGER);
                    ps.setNull(10, Types.INTEGER);
                    ps.setNull(11, Types.INTEGER);
                    ps.setNull(12, Types.INTEGER);
                    ps.setNull(13, Types.INTEGER);
                    ps.addBatch();
                } else {
                    for(Link link : links){
                        ps.setInt(1, id);
                        ps.setString(2, mat);
                        ps.setInt(3, idx++);
                        ps.setString(4, link.getType().name());
                        ps.setString(5, link.getFurnaceSlot().name());
                        ps.setInt(6, link.isSmelt() ? 1 : 0);
                        ps.setString(7, link.getWorldName());
                        ps.setInt(8, link.getX());
                        ps.setInt(9, link.getY());
                        ps.setInt(10, link.getZ());
                        // The second corner is written only when present and its X is set;
                        // otherwise all three columns are NULL.
                        if (link.hasSecondLocation() && link.getSecondX() != null){
                            ps.setInt(11, link.getSecondX());
                            ps.setInt(12, link.getSecondY());
                            ps.setInt(13, link.getSecondZ());
                        } else {
                            ps.setNull(11, Types.INTEGER);
                            ps.setNull(12, Types.INTEGER);
                            ps.setNull(13, Types.INTEGER);
                        }
                        ps.addBatch();
                    }
                }
            }
            ps.executeBatch();
        }
    }

    private void saveFuelLinks(Connection c, int id, HopperNode n) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO fuel_links(hopper_id, idx, world, tx, ty, tz, tx2, ty2, tz2) VALUES(?,?,?,?,?,?,?,?,?)")){
            // idx follows the list order, so loadAll's ORDER BY idx restores the same order.
            int idx = 0;
            for(Link link : n.getFuelLinks()){
                ps.setInt(1, id);
                ps.setInt(2, idx++);
                ps.setString(3, link.getWorldName());
                ps.setInt(4, link.getX());
                ps.setInt(5, link.getY());
                ps.setInt(6, link.getZ());
                if (link.hasSecondLocation() && link.getSecondX() != null){
                    ps.setInt(7, link.getSecondX());
                    ps.setInt(8, link.getSecondY());
                    ps.setInt(9, link.getSecondZ());
                } else {
                    ps.setNull(7, Types.INTEGER);
                    ps.setNull(8, Types.INTEGER);
                    ps.setNull(9, Types.INTEGER);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void saveExperienceBottles(Connection c, int id, HopperNode n) throws SQLException {
        Map<Integer, Integer> queue = n.getFilledBottleQueue();
        // An empty queue writes nothing, and loadAll then falls back to the experienceQueued
        // column.
        if (queue.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO experience_bottles(hopper_id, xp, count) VALUES(?,?,?)")) {
            for (Map.Entry<Integer, Integer> entry : queue.entrySet()) {
                int xp = entry.getKey();
                int count = entry.getValue();
                // Entries with a non-positive xp or count are not stored.
                if (xp <= 0 || count <= 0) continue;
                ps.setInt(1, id);
                ps.setInt(2, xp);
                ps.setInt(3, count);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Buffers one hopper row's experience columns and collects its bottle rows into a queue that
     * maps xp per bottle to a bottle count, keeping insertion order.
     */
    private static final class ExperienceRecord {
        private final long stored;
        private final int progress;
        private final int empties;
        private final int legacyQueued;
        private final Map<Integer, Integer> queue = new LinkedHashMap<>();

        /**
         * Negative stored values are raised to 0.
         */
        private ExperienceRecord(long stored, int progress, int empties, int legacyQueued) {
            this.stored = Math.max(0L, stored);
            this.progress = Math.max(0, progress);
            this.empties = Math.max(0, empties);
            this.legacyQueued = Math.max(0, legacyQueued);
        }

        private void add(int xp, int count) {
            if (xp <= 0 || count <= 0) return;
            // Counts for the same xp value are added, capped at Integer.MAX_VALUE; 2147483000 plus
            // 1000 gives 2147483647 instead of wrapping around.
            queue.merge(xp, count, (existing, added) -> {
                long sum = (long) existing + added;
                if (sum > Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                }
                return (int) sum;
            });
        }

        /**
         * Returns a copy of the bottle queue; with no bottle rows, a positive legacyQueued becomes
         * one entry keyed by the current xp per bottle, at least 1, so legacyQueued 3 with 10 xp
         * per bottle gives {10=3}.
         */
        private Map<Integer, Integer> buildQueue() {
            Map<Integer, Integer> result = new LinkedHashMap<>(queue);
            if (result.isEmpty() && legacyQueued > 0) {
                int xpPerBottle = Math.max(1, ImprovedHoppers.get().getExperienceXpPerBottle());
                result.put(xpPerBottle, legacyQueued);
            }
            return result;
        }
    }
}
