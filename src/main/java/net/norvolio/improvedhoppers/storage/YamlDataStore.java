/*
 * Stores hopper nodes in hoppers.yml inside the plugin's data folder and rebuilds them on load.
 * loadAll walks each entry under "hoppers", resolves a UUID for it, drops entries whose world is
 * missing or not loaded or whose owner is missing or not a UUID, and restores power, name, colour,
 * trust, smelter, transfer mode, filter and fuel links and experience onto a new HopperNode keyed
 * by block location. saveAll writes every given node into a fresh configuration under its id and
 * saves the file once. When an id had to be generated, load asks the plugin for a save afterwards
 * so the id gets written.
 */
package net.norvolio.improvedhoppers.storage;

import java.io.File;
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
import net.norvolio.improvedhoppers.util.LocationUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlDataStore implements DataStore {
    private final ImprovedHoppers plugin;
    /**
     * Fixed at construction, so loadAll and saveAll always read and write the same path.
     */
    private final File file;

    public YamlDataStore(ImprovedHoppers plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "hoppers.yml");
    }

    @Override
    public Map<LocationKey, HopperNode> loadAll() {
        Map<LocationKey, HopperNode> map = new HashMap<>();
        // A missing file is treated as no hoppers rather than as an error.
        if (!file.exists()) return map;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("hoppers");
        if (root == null) return map;
        // getKeys(false) returns only direct children, so each key is one hopper entry; values
        // that are not sections are skipped below.
        for (String key : root.getKeys(false)) {
            ConfigurationSection cs = root.getConfigurationSection(key);
            if (cs == null) continue;

            // The id is resolved and the save requested before any of the skip checks below, so
            // the request is made even for an entry that is later dropped.
            HopperIdResult hopperId = resolveHopperId(cs, key);
            if (hopperId.generated) plugin.requestPostLoadSave();

            String world = cs.getString("world", null);
            // getInt returns 0 for a missing coordinate, so only the world and owner are checked
            // for presence.
            int x = cs.getInt("x");
            int y = cs.getInt("y");
            int z = cs.getInt("z");
            if (world == null) {
                plugin.getLogger().warning("Skipping hopper at " + x + "," + y + "," + z + " due to missing world.");
                continue;
            }
            // Bukkit.getWorld returns null for a world that is not loaded; such an entry is left
            // out of the returned map.
            World bukkitWorld = Bukkit.getWorld(world);
            if (bukkitWorld == null) {
                plugin.getLogger().warning("Skipping hopper at " + x + "," + y + "," + z + " in unknown world '" + world + "'.");
                continue;
            }
            String ownerStr = cs.getString("owner", null);
            if (ownerStr == null) {
                plugin.getLogger().warning("Skipping hopper at " + x + "," + y + "," + z + " due to missing owner.");
                continue;
            }
            UUID owner;
            try {
                owner = UUID.fromString(ownerStr);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Skipping hopper at " + x + "," + y + "," + z + " due to invalid owner '" + ownerStr + "'.");
                continue;
            }

            Location loc = LocationUtils.blockLocation(new Location(bukkitWorld, x, y, z));
            HopperNode node = new HopperNode(loc, owner, hopperId.value);
            // A missing maxPower falls back to the power manager default, and a missing power
            // falls back to that max, so a hopper with neither key starts full, e.g. default 100
            // gives max 100 and power 100.
            int savedMax = cs.getInt("maxPower", plugin.getPowerManager().getDefaultMaxPower());
            int savedPower = cs.getInt("power", savedMax);
            node.loadPower(savedMax, savedPower);

            String name = cs.getString("name", null);
            // Blank or whitespace-only names are ignored and the node keeps whatever name it
            // starts with.
            if (name != null && !name.trim().isEmpty()) node.setName(name);

            ConfigurationSection col = cs.getConfigurationSection("particleColor");
            if (col != null) {
                // Each channel falls back on its own to the global hopperParticle colour; with no
                // particleColor section the node's colour is left as it is.
                node.setColor(
                        col.getInt("r", plugin.getConfig().getInt("hopperParticle.color.r")),
                        col.getInt("g", plugin.getConfig().getInt("hopperParticle.color.g")),
                        col.getInt("b", plugin.getConfig().getInt("hopperParticle.color.b"))
                );
            }
            // Falls back to general.limits.defaultTrusted, and to 1 if that is also unset.
            node.setTrustSlots(cs.getInt("trustSlots", plugin.getConfig().getInt("general.limits.defaultTrusted", 1)));

            ConfigurationSection tr = cs.getConfigurationSection("trusted");
            if (tr != null) {
                // Each entry is parsed on its own: a key that is not a UUID or an unknown role
                // name drops only that entry, and a missing role reads as VIEW.
                for (String uid : tr.getKeys(false)) {
                    try {
                        UUID id = UUID.fromString(uid);
                        var role = HopperNode.HopperRole.valueOf(tr.getString(uid, "VIEW"));
                        node.getTrusted().put(id, role);
                    } catch (Exception ignored) {}
                }
            }

            // A missing key reads as FURNACE; an unknown tier name is caught and leaves the node's
            // current tier.
            try {
                String tier = cs.getString("smelterTier", VirtualSmelter.Tier.FURNACE.name());
                node.setSmelterTier(VirtualSmelter.Tier.valueOf(tier));
            } catch (Exception ignored) {}
            // With no saved flag, smelting starts unlocked unless
            // general.hopper.smelt.purchaseRequired is true.
            node.setSmeltUnlocked(cs.getBoolean("smeltUnlocked", !plugin.getConfig().getBoolean("general.hopper.smelt.purchaseRequired", false)));

            try {
                // The default is the node's current mode, so a missing key keeps it and an unknown
                // name is caught.
                String tm = cs.getString("transferMode", node.getTransferMode().name());
                node.setTransferMode(TransferMode.valueOf(tm));
            } catch (Exception ignored) {}

            ConfigurationSection f = cs.getConfigurationSection("filters");
            if (f != null) {
                // One try covers a whole material: an unknown material name, or a link that fails
                // to parse, stops that material's remaining links, while links already added stay
                // in the list.
                for (String matKey : f.getKeys(false)) {
                    try {
                        Material m = Material.valueOf(matKey);
                        ConfigurationSection matSec = f.getConfigurationSection(matKey);
                        // A material key with no nested section still gets an empty link list.
                        if (matSec == null) {
                            node.getFilters().putIfAbsent(m, new ArrayList<>());
                            continue;
                        }
                        List<Link> list = node.getFilters().computeIfAbsent(m, k -> new ArrayList<>());
                        for (String idx : matSec.getKeys(false)) {
                            ConfigurationSection lk = matSec.getConfigurationSection(idx);
                            LinkType type = LinkType.valueOf(lk.getString("type"));
                            FurnaceSlot slot = FurnaceSlot.valueOf(lk.getString("slot", "INPUT"));
                            boolean smelt = lk.getBoolean("smelt", false);
                            String lw = lk.getString("world", null);
                            int tx = lk.getInt("tx");
                            int ty = lk.getInt("ty");
                            int tz = lk.getInt("tz");
                            // contains keeps the second corner null when absent instead of reading
                            // 0 as getInt would.
                            Integer tx2 = lk.contains("tx2") ? lk.getInt("tx2") : null;
                            Integer ty2 = lk.contains("ty2") ? lk.getInt("ty2") : null;
                            Integer tz2 = lk.contains("tz2") ? lk.getInt("tz2") : null;
                            // lw may be null, since saveAll writes no world or coordinates for a
                            // link without a world name; the coordinates then read as 0.
                            Link link = new Link(type, lw, tx, ty, tz, tx2, ty2, tz2, slot);
                            link.setSmelt(smelt);
                            list.add(link);
                        }
                    } catch (Exception ignored) {}
                }
            }

            ConfigurationSection fl = cs.getConfigurationSection("fuelLinks");
            if (fl != null) {
                // Saved type and slot are not read here; every fuel link is rebuilt as FUEL with
                // slot INPUT.
                for (String idx : fl.getKeys(false)) {
                    ConfigurationSection lk = fl.getConfigurationSection(idx);
                    String lw = lk.getString("world", null);
                    int tx = lk.getInt("tx");
                    int ty = lk.getInt("ty");
                    int tz = lk.getInt("tz");
                    Integer tx2 = lk.contains("tx2") ? lk.getInt("tx2") : null;
                    Integer ty2 = lk.contains("ty2") ? lk.getInt("ty2") : null;
                    Integer tz2 = lk.contains("tz2") ? lk.getInt("tz2") : null;
                    Link link = new Link(LinkType.FUEL, lw, tx, ty, tz, tx2, ty2, tz2, FurnaceSlot.INPUT);
                    node.getFuelLinks().add(link);
                }
            }

            ConfigurationSection xp = cs.getConfigurationSection("experience");
            if (xp != null) {
                // LinkedHashMap keeps the XP values in the order the keys are read.
                Map<Integer, Integer> queue = new LinkedHashMap<>();
                ConfigurationSection filled = xp.getConfigurationSection("filled");
                if (filled != null) {
                    // Each key is the XP held per bottle and its value the count; keys that are
                    // not integers and values of zero or less are skipped, and merge adds counts
                    // for keys that parse to the same number, e.g. "07": 2 and "7": 3 give 7 → 5.
                    for (String xpKey : filled.getKeys(false)) {
                        try {
                            int xpValue = Integer.parseInt(xpKey);
                            int count = filled.getInt(xpKey, 0);
                            if (xpValue > 0 && count > 0) {
                                queue.merge(xpValue, count, Integer::sum);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } else {
                    // With no filled section, a plain queued count becomes a single bucket at the
                    // configured XP per bottle, floored at 1, e.g. queued 4 with a setting of 0
                    // gives {1: 4}.
                    int legacyQueued = xp.getInt("queued", 0);
                    if (legacyQueued > 0) {
                        int xpPerBottle = Math.max(1, ImprovedHoppers.get().getExperienceXpPerBottle());
                        queue.put(xpPerBottle, legacyQueued);
                    }
                }
                // Without an experience section this call is skipped and the node keeps its
                // starting experience values.
                node.loadExperience(
                        xp.getLong("stored", 0L),
                        xp.getInt("progress", 0),
                        xp.getInt("empties", 0),
                        queue
                );
            }

            // The key uses the same world and raw coordinates as the node's block location.
            map.put(LocationKey.of(bukkitWorld, x, y, z), node);
        }
        return map;
    }

    @Override
    public void saveAll(Collection<HopperNode> nodes) {
        // Any exception while building or saving is only logged, so callers get no failure signal.
        try {
            // A new configuration each time means only the nodes passed in end up in the file.
            YamlConfiguration y = new YamlConfiguration();
            for (HopperNode n : nodes) {
                String hopperId = n.getId().toString();
                // Entries are keyed by id and the id is also written inside, which resolveHopperId
                // checks first on load.
                String path = "hoppers." + hopperId;
                y.set(path + ".id", hopperId);
                y.set(path + ".world", n.getLocation().getWorld().getName());
                y.set(path + ".x", n.getLocation().getBlockX());
                y.set(path + ".y", n.getLocation().getBlockY());
                y.set(path + ".z", n.getLocation().getBlockZ());
                y.set(path + ".owner", n.getOwner().toString());
                if (n.getName() != null) y.set(path + ".name", n.getName());
                y.set(path + ".particleColor.r", n.getColorR());
                y.set(path + ".particleColor.g", n.getColorG());
                y.set(path + ".particleColor.b", n.getColorB());
                y.set(path + ".maxPower", n.getMaxPower());
                // Power comes from the power manager rather than from the node.
                y.set(path + ".power", plugin.getPowerManager().get(n));
                y.set(path + ".trustSlots", n.getTrustSlots());

                y.set(path + ".transferMode", n.getTransferMode().name());

                for (var e : n.getTrusted().entrySet()) {
                    // Written as UUID string to role name, the same shape the trust loop in
                    // loadAll parses.
                    y.set(path + ".trusted." + e.getKey(), e.getValue().name());
                }

                y.set(path + ".smelterTier", n.getSmelter().getTier().name());
                y.set(path + ".smeltUnlocked", n.isSmeltUnlocked());

                for (var e : n.getFilters().entrySet()) {
                    String mkey = path + ".filters." + e.getKey().name();
                    // createSection makes sure a material with no links is still written, so its
                    // filter entry survives the round trip.
                    y.createSection(mkey);
                    int j = 0;
                    for (Link link : e.getValue()) {
                        // Links get keys 0, 1, 2… in list order.
                        String lk = mkey + "." + (j++);
                        y.set(lk + ".type", link.getType().name());
                        y.set(lk + ".slot", link.getFurnaceSlot().name());
                        y.set(lk + ".smelt", link.isSmelt());
                        // A link without a world name is written with only type, slot and smelt.
                        if (link.getWorldName() != null) {
                            y.set(lk + ".world", link.getWorldName());
                            y.set(lk + ".tx", link.getX());
                            y.set(lk + ".ty", link.getY());
                            y.set(lk + ".tz", link.getZ());
                            // The second corner is written only when the link has one and its X is
                            // set.
                            if (link.hasSecondLocation() && link.getSecondX() != null) {
                                y.set(lk + ".tx2", link.getSecondX());
                                y.set(lk + ".ty2", link.getSecondY());
                                y.set(lk + ".tz2", link.getSecondZ());
                            }
                        }
                    }
                }

                // Type and slot are written for fuel links but loadAll replaces them with FUEL and
                // INPUT.
                int j = 0;
                for (Link link : n.getFuelLinks()) {
                    String lk = path + ".fuelLinks." + (j++);
                    y.set(lk + ".type", link.getType().name());
                    y.set(lk + ".slot", link.getFurnaceSlot().name());
                    if (link.getWorldName() != null) {
                        y.set(lk + ".world", link.getWorldName());
                        y.set(lk + ".tx", link.getX());
                        y.set(lk + ".ty", link.getY());
                        y.set(lk + ".tz", link.getZ());
                        if (link.hasSecondLocation() && link.getSecondX() != null) {
                            y.set(lk + ".tx2", link.getSecondX());
                            y.set(lk + ".ty2", link.getSecondY());
                            y.set(lk + ".tz2", link.getSecondZ());
                        }
                    }
                }

                String xpPath = path + ".experience";
                y.set(xpPath + ".stored", n.getStoredExperience());
                y.set(xpPath + ".progress", n.getBottleProgress());
                y.set(xpPath + ".empties", n.getEmptyBottleCount());
                // queued is never written; loadAll reads it only when no filled section exists,
                // and with an empty queue that lookup finds nothing and queues no bottles.
                y.set(xpPath + ".queued", null);
                String filledPath = xpPath + ".filled";
                y.set(filledPath, null);
                for (Map.Entry<Integer, Integer> entry : n.getFilledBottleQueue().entrySet()) {
                    int xpValue = entry.getKey();
                    int count = entry.getValue();
                    // Entries of zero or less are skipped, matching the filter loadAll applies.
                    if (xpValue <= 0 || count <= 0) continue;
                    y.set(filledPath + "." + xpValue, count);
                }
            }
            y.save(file);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to save hoppers.yml: " + ex.getMessage());
        }
    }

    /**
     * Uses the id field if it parses as a UUID, else the section key, else a random UUID marked as
     * generated; e.g. key "a1" with no id gives a random UUID and generated true.
     */
    private HopperIdResult resolveHopperId(ConfigurationSection section, String key) {
        String idValue = section.getString("id", null);
        if (idValue != null) {
            try {
                return new HopperIdResult(UUID.fromString(idValue), false);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (key != null) {
            try {
                return new HopperIdResult(UUID.fromString(key), false);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new HopperIdResult(UUID.randomUUID(), true);
    }

    /**
     * Pairs the resolved id with whether it had to be generated, which loadAll uses to request a
     * save.
     */
    private static final class HopperIdResult {
        private final UUID value;
        private final boolean generated;

        private HopperIdResult(UUID value, boolean generated) {
            this.value = value;
            this.generated = generated;
        }
    }
}
