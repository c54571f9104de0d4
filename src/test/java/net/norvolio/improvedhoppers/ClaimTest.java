/*
 * Checks how placing and breaking blocks claims and releases improved hoppers. It drives the test
 * server through ServerTestBase's run commands and asserts on the printed output and on the
 * plug-in's live node map. A placed improved hopper becomes a node owned by the placer unless a
 * limit or another plug-in's cancellation refuses it. When the owner breaks it, the node goes and
 * the item comes back; breaking a linked container trims the hopper's links. The static helpers
 * fetch the node at a block and build block locations, both in the world named world.
 */
package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.model.LocationKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Placing claims, breaking unclaims, linked containers broken or merged. */
class ClaimTest extends ServerTestBase {

    /**
     * Null when no node is stored for that block; the key is the world's UUID and the given
     * coordinates, so there is no fractional position to miss.
     */
    static HopperNode node(int x, int y, int z) {
        return ImprovedHoppers.get().getNodes().get(LocationKey.of(Bukkit.getWorld("world"), x, y, z));
    }

    /**
     * Whole-block location for APIs that take a Location, such as link targets and the smelter's
     * destination.
     */
    static Location at(int x, int y, int z) {
        return new Location(Bukkit.getWorld("world"), x, y, z);
    }

    @Test
    void placedImprovedHopperBecomesANodeOfThePlacerWithTheItemsId() {
        start();
        run("join Alex");
        String item = String.join("\n", run("craft Alex " + HOPPER_RECIPE));
        // Pulls the 36-character UUID after improved_hopper_id= out of the crafted item's
        // printout; (?s) lets .* cross the joined lines. Without a match the whole text is left as
        // it was, and the id check below fails.
        String id = item.replaceAll("(?s).*improved_hopper_id=([0-9a-f-]{36}).*", "$1");
        run("hold Alex " + hotbarSlotOf("Alex", "Improved Hopper"));
        assertHas(run("place Alex 3 64 0"), "[to Alex] &aPlaced Improved Hoppers.");
        HopperNode node = node(3, 64, 0);
        assertNotNull(node);
        assertEquals(server.server().getPlayerExact("Alex").getUniqueId(), node.getOwner());
        assertEquals(id, node.getId().toString());
        // A plain hopper stays unclaimed.
        run("give Alex HOPPER 1");
        run("hold Alex " + hotbarSlotOf("Alex", "HOPPER x1"));
        assertHas(run("place Alex 4 64 0"), "HOPPER at 4 64 0");
        assertNull(node(4, 64, 0));
    }

    @Test
    void perPlayerAndPerWorldLimitsRefuseThePlacement() throws Exception {
        config("general:\n  limits:\n    perPlayerLimit: 1\n    perIslandLimit: 3\n");
        start();
        run("join Alex", "join Bob", "join Carl");
        placeImprovedHopper("Alex", 1, 64, 0);
        List<String> out = placeImprovedHopper("Alex", 2, 64, 0);
        assertHas(out, "[to Alex] &cReached hopper limit (&f1&c).");
        assertHas(out, "cancelled at 2 64 0");
        assertNull(node(2, 64, 0));
        // The refused hopper is still held, which is why the next step places again without a hold
        // command.
        assertHas(run("inv Alex"), "Improved Hopper");
        // A limit permission overrides the configured per-player limit.
        run("perm Alex improvedhoppers.limit.player.2 true", "place Alex 2 64 0");
        assertNotNull(node(2, 64, 0));
        // Without island plug-ins every hopper of the world counts, whoever placed it.
        assertHas(placeImprovedHopper("Bob", 3, 64, 0), "HOPPER at 3 64 0");
        // Bob's hopper was the world's third, which meets perIslandLimit 3; Carl's would be the
        // fourth, even though Carl has placed none of his own.
        assertHas(placeImprovedHopper("Carl", 4, 64, 0), "[to Carl] &cIsland hopper limit reached (&f3&c).");
        assertNull(node(4, 64, 0));
    }

    @Test
    void breakingUnclaimsGivesTheItemDropsBottlesAndRefundsSmelts() {
        start();
        run("join Alex", "join Bob", "setblock 3 65 0 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        HopperNode node = node(3, 64, 0);
        String id = node.getId().toString();
        // Stored experience for the break to hand out: the drops asserted below are three glass
        // bottles and two experience bottles.
        node.loadExperience(0, 0, 3, Map.of(100, 2));
        // Four ores waiting to smelt, with the chest above as their destination; the break refunds
        // them there as IRON_ORE x4.
        node.getSmelter().queue(new ItemStack(Material.IRON_ORE, 4), at(3, 65, 0));

        // Bob is not the owner, so the break is cancelled and the node stays.
        List<String> refused = run("break Bob 3 64 0");
        assertHas(refused, "[to Bob] You cannot break this claimed hopper.");
        assertHas(refused, "cancelled");
        assertNotNull(node(3, 64, 0));

        assertHas(run("break Alex 3 64 0"), "[to Alex] Improved Hoppers: removed node.");
        assertNull(node(3, 64, 0));
        assertHas(run("block 3 64 0"), "AIR");
        // The returned item carries the same id the node had.
        assertHas(run("inv Alex"), "HOPPER x1 name=\"&bImproved Hopper\" data={improvedhoppers:improved_hopper=1, improvedhoppers:improved_hopper_id=" + id);
        List<String> entities = run("entities");
        assertHas(entities, "item GLASS_BOTTLE x3");
        assertHas(entities, "item EXPERIENCE_BOTTLE x2");
        // The hopper goes only to Alex's inventory; no hopper item lands on the ground.
        assertFalse(has(entities, "item HOPPER"), String.join("\n", entities));
        assertHas(run("block 3 65 0"), "IRON_ORE x4");
    }

    /** A region protection of another plug-in, refusing every placement and break before us. */
    public static class Protection implements Listener {
        /**
         * In Bukkit's order LOW runs before NORMAL and the later priorities, so handlers at those
         * levels see the event already cancelled.
         */
        @EventHandler(priority = EventPriority.LOW)
        public void onPlace(BlockPlaceEvent e) {
            e.setCancelled(true);
        }

        @EventHandler(priority = EventPriority.LOW)
        public void onBreak(BlockBreakEvent e) {
            e.setCancelled(true);
        }
    }

    @Test
    void placeAndBreakAnotherPluginCancelledChangeNoClaim() {
        start();
        run("join Alex");
        placeImprovedHopper("Alex", 3, 64, 0);
        // Registered under the plug-in under test and after the first hopper is placed, so only
        // the later placement and the break are refused.
        Bukkit.getPluginManager().registerEvents(new Protection(), ImprovedHoppers.get());
        assertHas(placeImprovedHopper("Alex", 4, 64, 0), "cancelled at 4 64 0");
        assertNull(node(4, 64, 0));
        assertHas(run("break Alex 3 64 0"), "cancelled");
        assertNotNull(node(3, 64, 0));
        assertHas(run("block 3 64 0"), "HOPPER");
        // Exactly one improved hopper item: the refused placement kept its item and the refused
        // break returned none.
        assertEquals(1, run("inv Alex").stream().filter(l -> l.contains("Improved Hopper")).count());
    }

    @Test
    void fullInventoryKeepsTheClaim() {
        start();
        run("join Alex");
        placeImprovedHopper("Alex", 3, 64, 0);
        // 2304 is 36 slots times 64, which fills the whole main inventory and leaves the returned
        // hopper nowhere to go.
        run("give Alex STONE 2304");
        List<String> out = run("break Alex 3 64 0");
        assertHas(out, "[to Alex] &cYour inventory is full.");
        assertHas(out, "cancelled");
        assertNotNull(node(3, 64, 0));
        assertHas(run("block 3 64 0"), "HOPPER");
    }

    @Test
    void brokenLinkedContainerIsPrunedAndAPlacedChestJoinsTheLink() {
        start();
        run("join Alex", "setblock 6 64 0 CHEST", "setblock 8 64 0 BARREL");
        placeImprovedHopper("Alex", 3, 64, 0);
        HopperNode node = node(3, 64, 0);
        Link chestLink = new Link(LinkType.STORAGE, at(6, 64, 0), null);
        node.addLink(Material.COBBLESTONE, chestLink);
        node.addLink(Material.DIRT, new Link(LinkType.STORAGE, at(8, 64, 0), null));
        // The barrel is both a DIRT storage target and a fuel link, so breaking it removes two
        // links.
        node.addFuelLink(new Link(LinkType.FUEL, at(8, 64, 0), null));

        // A chest placed beside the linked chest makes a double chest: the link gets both halves.
        run("give Alex CHEST 1");
        // Beside the linked chest the new chest forms a double chest, and the link has to cover
        // both blocks.
        run("hold Alex " + hotbarSlotOf("Alex", "CHEST"), "place Alex 6 64 1");
        assertTrue(chestLink.containsLocation(at(6, 64, 1)), "second half not added");

        List<String> out = run("break Alex 8 64 0");
        assertHas(out, "[to Alex] &eRemoved &f2 &elink(s) to container at &fworld 8,64,0 &efrom hopper at &fworld 3,64,0&e.");
        assertFalse(node.getFilters().containsKey(Material.DIRT));
        assertTrue(node.getFuelLinks().isEmpty());

        // One half broken: the link keeps the other; both broken: the link and its filter go.
        run("break Alex 6 64 0");
        // The COBBLESTONE filter still holds the same link object, now without the broken half.
        assertEquals(List.of(chestLink), node.getFilters().get(Material.COBBLESTONE));
        assertFalse(chestLink.containsLocation(at(6, 64, 0)));
        assertHas(run("break Alex 6 64 1"), "&eRemoved &f1 &elink(s)");
        assertFalse(node.getFilters().containsKey(Material.COBBLESTONE));
    }
}
