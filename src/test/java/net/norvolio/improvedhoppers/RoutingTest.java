/*
 * Tests of how a claimed hopper moves items to its links, which cost one power per item moved.
 * Items come from the hopper, from a container above it, and from items on the ground that suction
 * picks up. Two transfer modes are covered: priority fills links in order and average takes turns
 * between them. Other tests cover link targets in unloaded chunks, removal of a node whose hopper
 * block is gone, and particle colours. The static `node` and `link` helpers are also imported by
 * other tests.
 */
package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import net.norvolio.improvedhoppers.model.FurnaceSlot;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.model.TransferMode;

/** Routing, suction, particles, the chunk-load queue and invalid node cleanup. */
class RoutingTest extends ServerTestBase {

    /** The claimed node at a block of `world`. */
    static HopperNode node(int x, int y, int z) {
        // Nodes are keyed by world and block coordinates; tests treat a null result as "not
        // claimed".
        return ImprovedHoppers.get().getNodes().get(LocationKey.of(Bukkit.getWorld("world"), x, y, z));
    }

    static Link link(LinkType type, int x, int y, int z) {
        // Every link built here uses the furnace input slot; the link type decides what the link
        // does.
        return new Link(type, new Location(Bukkit.getWorld("world"), x, y, z), FurnaceSlot.INPUT);
    }

    /** How many of a material the container at "x y z" holds, read from the `block` command. */
    int count(String xyz, String material) {
        // Sums counts over every stack, so 64 plus 64 plus 1 in three slots gives 129.
        int n = 0;
        for (String line : run("block " + xyz)) {
            // Requiring " x" right after the material keeps COBBLESTONE from matching a longer
            // material name.
            if (line.matches("\\[block\\]\\s+\\d+: " + material + " x\\d+.*")) {
                n += Integer.parseInt(line.replaceAll(".* x(\\d+).*", "$1"));
            }
        }
        return n;
    }

    @Test
    void itemsFromAboveAndHopperGoToTheFilterLinkAndCostPower() {
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("setblock 3 65 0 CHEST", "setblock 6 64 0 CHEST");
        assertHas(linkThroughMenus("Alex", "3 64 0", "COBBLESTONE", "6 64 0"), "Linked");
        run("put 3 65 0 COBBLESTONE 10", "put 3 64 0 COBBLESTONE 5", "put 3 64 0 DIRT 2", "wait 30");
        // Ten cobblestone from the chest above plus five put into the hopper give 15. The dirt has
        // no link, so it stays.
        assertEquals(15, count("6 64 0", "COBBLESTONE"));
        assertEquals(0, count("3 65 0", "COBBLESTONE"));
        assertEquals(2, count("3 64 0", "DIRT"));
        // Fifteen items moved at one power each leave 1000 minus 15, which is 985.
        assertEquals(985, node(3, 64, 0).getPower());
        // A chest with room for 2 more takes 2 of 5: only they leave the hopper and are charged.
        run("put 6 64 0 COBBLESTONE 1711", "put 3 64 0 COBBLESTONE 5", "wait 30");
        assertEquals(1728, count("6 64 0", "COBBLESTONE"));
        assertEquals(3, count("3 64 0", "COBBLESTONE"));
        // Two more moved, so 985 falls to 983.
        assertEquals(983, node(3, 64, 0).getPower());
    }

    @Test
    void priorityTriesLinksInOrderAndAverageTakesTurns() throws Exception {
        // Four items per tick makes the turn order of average mode countable.
        config("general:\n  hopper:\n    transfer:\n      maxItemsPerTick: 4\n      itemsPerTick: 4\n");
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("setblock 6 64 0 CHEST", "setblock 6 64 3 CHEST");
        HopperNode node = node(3, 64, 0);
        node.addLink(Material.STONE, link(LinkType.STORAGE, 6, 64, 0));
        node.addLink(Material.STONE, link(LinkType.STORAGE, 6, 64, 3));

        run("put 3 64 0 STONE 8", "wait 20");
        // In priority mode the first link takes all eight while it has room.
        assertEquals(8, count("6 64 0", "STONE"));
        assertEquals(0, count("6 64 3", "STONE"));
        // The first chest full: the next link takes the items.
        run("put 6 64 0 STONE 1720", "put 3 64 0 STONE 4", "wait 10");
        assertEquals(4, count("6 64 3", "STONE"));

        // Replacing the block leaves an empty chest at the first link.
        run("setblock 6 64 0 AIR", "setblock 6 64 0 CHEST");
        node.setTransferMode(TransferMode.AVERAGE);
        run("put 3 64 0 STONE 12", "wait 30");
        assertEquals(8, count("6 64 0", "STONE"));
        // Twelve items go four per turn: four to the first chest, four to the second, then four to
        // the first. The first ends at 8, and the second goes from 4 to 8.
        assertEquals(8, count("6 64 3", "STONE"));
    }

    @Test
    void voidDeletesWhilePowerLastsThenNoPower() {
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        HopperNode node = node(3, 64, 0);
        // A void link pointing at the hopper itself deletes matching items.
        node.addLink(Material.DIRT, link(LinkType.VOID, 3, 64, 0));
        node.setPower(3);
        run("put 3 64 0 DIRT 5", "wait 10");
        // Three power deletes three of the five dirt.
        assertEquals(2, count("3 64 0", "DIRT"));
        assertEquals(0, node.getPower());
        assertEquals("VOID", node.getLastDest());
        // Right after spending its last power the node still reports ACTIVE.
        assertEquals(HopperNode.HopperStatus.ACTIVE, node.getStatus());
        run("wait 10");
        assertEquals(2, count("3 64 0", "DIRT"));
        // With items waiting and no power, the next runs leave them in place and report NO_POWER.
        assertEquals(HopperNode.HopperStatus.NO_POWER, node.getStatus());
    }

    @Test
    void suctionPicksUpFilteredItemsInWhitelistModeAndOthersInBlacklistMode() throws Exception {
        // Zero intervals let suction run on every check.
        String suction = "general:\n  hopper:\n    suction:\n      minIntervalTicks: 0\n      intervalTicks: 0\n";
        config(suction);
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("setblock 6 64 0 CHEST");
        linkThroughMenus("Alex", "3 64 0", "COBBLESTONE", "6 64 0");
        run("drop 4 64 1 COBBLESTONE 3", "drop 4 64 1 DIRT 2",
                "drop 12 64 0 COBBLESTONE 1", "wait 10");
        assertEquals(3, count("6 64 0", "COBBLESTONE"));
        List<String> ground = run("entities");
        assertHas(ground, "item DIRT x2");
        // Dirt has no filter, so whitelist mode leaves it on the ground.
        assertHas(ground, "item COBBLESTONE x1");
        assertEquals(996, node(3, 64, 0).getPower());

        config(suction + "      mode: BLACKLIST\n");
        run("Alex: /ImprovedHoppers reload", "drop 4 64 1 COBBLESTONE 3", "wait 10");
        // In blacklist mode suction picks up the dirt that was left behind, and it stays in the
        // hopper because it has no link. The filtered cobblestone now stays on the ground.
        assertEquals(2, count("3 64 0", "DIRT"));
        assertHas(run("entities"), "item COBBLESTONE x3");
    }

    @Test
    void linkTargetsInUnloadedChunksAreLoadedOnePerTick() {
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        // Blocks 40 and 60 lie in chunks 2 and 3 (each coordinate divided by 16).
        run("setblock 40 64 0 CHEST", "setblock 60 64 0 CHEST", "chunk 40 0 unload", "chunk 60 0 unload");
        HopperNode node = node(3, 64, 0);
        node.addLink(Material.STONE, link(LinkType.STORAGE, 40, 64, 0));
        node.addLink(Material.STONE, link(LinkType.STORAGE, 60, 64, 0));
        run("put 3 64 0 STONE 4");
        World world = Bukkit.getWorld("world");
        // Ticks one at a time, for at most 20, until the first target chunk is loaded.
        for (int i = 0; i < 20 && !world.isChunkLoaded(2, 0); i++) server.tick(1);
        assertTrue(world.isChunkLoaded(2, 0));
        // Only one chunk is loaded per tick, so the second is not loaded yet.
        assertFalse(world.isChunkLoaded(3, 0));
        server.tick(1);
        assertTrue(world.isChunkLoaded(3, 0));
        run("wait 10");
        // All four stone go to the first link, whose chest has room.
        assertEquals(4, count("40 64 0", "STONE"));
    }

    @Test
    void nodeWithoutHopperIsRemovedOnlyAfterTheGracePeriod() throws Exception {
        config("general:\n  nodeCheckTicks: 5\n");
        // The hologram plug-in is started too, so the removal of the node's hologram can be
        // checked.
        start("--with", "DecentHolograms");
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("setblock 3 64 0 AIR", "wait 20");
        // Twenty ticks is well within the default grace period, so the node survives without its
        // hopper block.
        assertNotNull(node(3, 64, 0));

        config("general:\n  nodeCheckTicks: 5\n  hopper:\n    invalidRemovalGraceMinutes: 0\n");
        // With a grace period of zero, the reloaded checks remove the node within ten ticks.
        assertHas(run("console: /ImprovedHoppers reload", "wait 10"), "[console] &aConfig reloaded.");
        assertNull(node(3, 64, 0));
        // Its hologram goes with it.
        assertFalse(has(run("holograms"), "ih_world_3_64_0"));
    }

    @Test
    void particlesOfTheHopperOfOpenLinkDetailsAndOfTransfers() throws Exception {
        config("hopperParticle:\n  color: {r: 13, g: 14, b: 15}\n"
                + "gui:\n  particlesColor: {r: 1, g: 2, b: 3}\n  transferParticlesColor: {r: 7, g: 8, b: 9}\n");
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("setblock 6 64 0 CHEST");
        linkThroughMenus("Alex", "3 64 0", "COBBLESTONE", "6 64 0");
        // The output of the first `particles` call is ignored; only the second call's output is
        // checked.
        run("particles", "wait 10");
        List<String> shown = run("particles");
        assertHas(shown, "DUST 13,14,15");
        // The link-detail colour shows only while link details are open.
        assertFalse(has(shown, "DUST 1,2,3"));

        openFilterMenu("Alex", "3 64 0", "COBBLESTONE");
        // Slot 0 of the filter menu opens the link details, which shows the link's particles.
        run("click Alex 0", "particles", "wait 10");
        assertHas(run("particles"), "DUST 1,2,3");
        run("close Alex", "particles", "wait 10");
        assertFalse(has(run("particles"), "DUST 1,2,3"));

        run("put 3 64 0 COBBLESTONE 1", "wait 10");
        // A transfer shows its own colour.
        assertHas(run("particles"), "DUST 7,8,9");
    }
}
