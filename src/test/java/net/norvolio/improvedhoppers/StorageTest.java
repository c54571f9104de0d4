/*
 * Checks that the plug-in's hopper store keeps a hopper's state across server restarts.
 * hopperSurvivesRestart runs once for each of the four store types: it builds a hopper with links,
 * filters, a fuel link, a trusted player, power, name, colour, mode and stored XP, then restarts
 * and compares every one of those. It also checks which store file is left on disk, and that a
 * hopper broken after a save is gone after the next restart. The other two tests cover an
 * auto-save that falls due before the load, and an SQLite row whose hopper id was blanked. The
 * helpers loc and node fix the world and the hopper at 3 64 0 that all three tests read.
 */
package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.norvolio.improvedhoppers.model.FurnaceSlot;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.model.TransferMode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandinServer;

class StorageTest extends ServerTestBase {
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/improvedhoppers";

    /** A hopper with its link, trust, power and XP comes back after a restart, per store. */
    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "h2", "mysql"})
    void hopperSurvivesRestart(String type) throws Exception {
        if (type.equals("mysql")) {
            // MariaDB of .ci/mariadb: unreachable fails here; rows of an earlier run are dropped.
            try (Connection c = DriverManager.getConnection(MYSQL_URL, "ih_test", "ih_test");
                 Statement st = c.createStatement()) {
                st.executeUpdate("DROP TABLE IF EXISTS hoppers, trusted, filters, fuel_links, experience_bottles");
            }
            // Only MySQL takes host and credentials; the other types name just the type, and their
            // file is checked under plugins/ImprovedHoppers at the end.
            config("storage:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    username: ih_test\n    password: ih_test\n");
        } else {
            config("storage:\n  type: " + type + "\n");
        }
        start();
        run("join Alex op", "setblock 5 64 0 CHEST", "setblock 5 64 2 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        // A second hopper, so two nodes must come back after the first restart, and breaking this
        // one later must leave one node that still has the first id.
        placeImprovedHopper("Alex", 3, 64, 4);
        HopperNode node = node();
        UUID id = node.getId();
        UUID alex = Bukkit.getOfflinePlayer("Alex").getUniqueId();
        UUID bob = Bukkit.getOfflinePlayer("Bob").getUniqueId();
        // The two IRON_INGOT links are added in this order and read back by index 0 and 1, so the
        // store has to keep each material's link order.
        Link smelting = new Link(LinkType.STORAGE, loc(5, 64, 0), FurnaceSlot.INPUT);
        smelting.setSmelt(true);
        node.addLink(Material.IRON_INGOT, smelting);
        node.addLink(Material.IRON_INGOT, new Link(LinkType.VOID, loc(5, 64, 2), FurnaceSlot.INPUT));
        // SAND gets an empty link list; the assertNotNull after the restart requires a filter with
        // no links to be kept, not dropped.
        node.getFilters().put(Material.SAND, new ArrayList<>());
        node.addFuelLink(new Link(LinkType.FUEL, loc(5, 64, 2), FurnaceSlot.INPUT));
        node.getTrusted().put(bob, HopperNode.HopperRole.MANAGE);
        ImprovedHoppers.get().getPowerManager().set(node, 321);
        node.setName("Ore sorter");
        node.setColor(10, 20, 30);
        node.setTransferMode(TransferMode.AVERAGE);
        node.setSmeltUnlocked(true);
        // The stored XP must already be 70 before the restart, so the 70 compared afterwards is
        // the saved value.
        run("orb 3 65 0 70");
        server.tick(5);
        assertEquals(70, node.getStoredExperience());

        restart();
        assertEquals(2, ImprovedHoppers.get().getNodes().size());
        HopperNode loaded = node();
        assertEquals(id, loaded.getId());
        assertEquals(alex, loaded.getOwner());
        List<Link> links = loaded.getFilters().get(Material.IRON_INGOT);
        assertEquals(2, links.size());
        assertEquals(LinkType.STORAGE, links.get(0).getType());
        assertTrue(links.get(0).isSmelt());
        assertEquals(5, links.get(0).getX());
        assertEquals(LinkType.VOID, links.get(1).getType());
        assertEquals(2, links.get(1).getZ());
        assertNotNull(loaded.getFilters().get(Material.SAND));
        assertEquals(1, loaded.getFuelLinks().size());
        assertEquals(HopperNode.HopperRole.MANAGE, loaded.getTrusted().get(bob));
        assertEquals(321, loaded.getPower());
        assertEquals(70, loaded.getStoredExperience());
        assertEquals("Ore sorter", loaded.getName());
        assertEquals(List.of(10, 20, 30), List.of(loaded.getColorR(), loaded.getColorG(), loaded.getColorB()));
        assertEquals(TransferMode.AVERAGE, loaded.getTransferMode());
        assertTrue(loaded.isSmeltUnlocked());
        // Map.of has no mysql key, so file is null for MySQL and the loop requires all three files
        // to be absent; for yaml only hoppers.yml may exist.
        String file = Map.of("yaml", "hoppers.yml", "sqlite", "hoppers.db", "h2", "hoppers.mv.db").get(type);
        for (String f : List.of("hoppers.yml", "hoppers.db", "hoppers.mv.db")) {
            assertEquals(f.equals(file), Files.exists(dir.resolve("plugins/ImprovedHoppers/" + f)), f);
        }

        // A hopper broken after it was stored is gone from the store too (the stand-in's worlds
        // start empty, so its block is set again first).
        run("setblock 3 64 4 HOPPER", "join Alex", "break Alex 3 64 4");
        restart();
        assertEquals(1, ImprovedHoppers.get().getNodes().size());
        assertEquals(id, node().getId());
    }

    /** An auto-save due before the delayed load (about tick 30) writes nothing over the store. */
    @Test
    void autoSaveWaitsForTheLoad() throws Exception {
        // With a one-second interval the first auto-save falls due at tick 20, before the delayed
        // load at about tick 30.
        config("storage:\n  save:\n    intervalSeconds: 1\n");
        start();
        run("join Alex");
        placeImprovedHopper("Alex", 3, 64, 0);
        server.stop();
        // The server is rebuilt on the same folder and ticked by hand, so that the tick-20 save
        // happens before the load.
        server = StandinServer.start(dir.toFile());
        server.tick(21);
        // Time for an asynchronous save of tick 20 to finish before the load.
        Thread.sleep(500);
        // 21 + 20 = 41 ticks, well past the load.
        server.tick(20);
        // node() fails if no hopper is at 3 64 0, as it would be if the early save had written an
        // empty store.
        node();
    }

    /** A row without a hopper id is replaced by the row of the node's new id, not kept beside it. */
    @Test
    void rowWithoutHopperIdIsReplaced() throws Exception {
        config("storage:\n  type: sqlite\n");
        start();
        run("join Alex");
        placeImprovedHopper("Alex", 3, 64, 0);
        server.stop();
        String url = "jdbc:sqlite:" + dir.resolve("plugins/ImprovedHoppers/hoppers.db");
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            // Every row loses its id, so the load must give the node a new one, and the next save
            // must overwrite this row rather than add one.
            st.executeUpdate("UPDATE hoppers SET hopper_uuid = NULL");
        }
        start();
        // The id is read while the server runs, before stop() saves it.
        String id = node().getId().toString();
        server.stop();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet r = st.executeQuery("SELECT hopper_uuid FROM hoppers")) {
            assertTrue(r.next());
            assertEquals(id, r.getString(1));
            // Exactly one row, carrying the new id.
            assertFalse(r.next(), "a second row");
        }
    }

    private static Location loc(int x, int y, int z) {
        // Yaw and pitch are 0 here, so these locations compare equal to others built the same way.
        return new Location(Bukkit.getWorld("world"), x, y, z);
    }

    private static HopperNode node() {
        HopperNode node = ImprovedHoppers.get().getNodes().get(LocationKey.of(loc(3, 64, 0)));
        assertNotNull(node, "no node at 3 64 0");
        return node;
    }
}
