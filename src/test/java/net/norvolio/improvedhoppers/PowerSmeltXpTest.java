/*
 * Tests for hopper power, on-route smelting and experience bottles, each run in a fresh server
 * with its own config.yml. Each test drives players through console lines, then checks state
 * through the claimed node and through command output.
 */
package net.norvolio.improvedhoppers;

import static net.norvolio.improvedhoppers.RoutingTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.norvolio.improvedhoppers.model.HopperNode;

/** Power regeneration and refuel, smelting on route, XP. */
class PowerSmeltXpTest extends ServerTestBase {

    @Test
    void linkedFuelChestRefuelsByConfiguredFuelValues() throws Exception {
        // Each coal is worth 100 power here, so the amounts below are whole multiples of it.
        config("general:\n  hopper:\n    fuelchest:\n      fuels:\n        COAL: 100\n");
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("craft Alex COAL COAL COAL COAL CHEST COAL COAL COAL COAL");
        run("hold Alex " + hotbarSlotOf("Alex", "Fuel Chest"), "place Alex 8 64 0");
        // Settings, Linked Fuel Chests, then "Link a Fuel Chest".
        run("use Alex 3 64 0", "click Alex 15", "click Alex 22", "click Alex 22");
        assertHas(run("use Alex 8 64 0"), "fuel chest");

        HopperNode node = node(3, 64, 0);
        // Power starts at zero so that what the fuel chest adds can be read exactly.
        node.setPower(0);
        run("put 8 64 0 COAL 5", "wait 10");
        // Five coal at 100 each give 500, and all five leave the chest.
        assertEquals(500, node.getPower());
        // Only what fills the hopper up is taken.
        run("put 8 64 0 COAL 7", "wait 10");
        // The hopper holds 500 of a 1000 maximum, so only five of the seven coal are burned and
        // two stay in the chest.
        assertEquals(1000, node.getPower());
        assertHas(run("block 8 64 0"), ": COAL x2");
    }

    @Test
    void powerRegeneratesEveryRunUpToTheMaximum() throws Exception {
        // Regeneration is set to 3 so that ten ticks give a known amount.
        config("general:\n  hopper:\n    fuelchest:\n      regenPerTick: 3\n");
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        HopperNode node = node(3, 64, 0);
        node.setPower(0);
        run("wait 10");
        // Ten ticks at 3 each give 30.
        assertEquals(30, node.getPower());
        node.setPower(995);
        run("wait 10");
        // 995 plus 30 would pass 1000, so power stops at the maximum.
        assertEquals(1000, node.getPower());
    }

    @Test
    void smeltLinkCooksItemsOnTheWay() throws Exception {
        // Cooking takes 20 ticks and each item costs 2 of Alex's 10 money.
        config("general:\n  hopper:\n    smelt:\n      cookTime: 20\n      moneyCostPerItem: 2\n");
        start();
        run("join Alex op", "money Alex 10");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("setblock 6 64 0 CHEST");
        linkThroughMenus("Alex", "3 64 0", "IRON_ORE", "6 64 0");
        openFilterMenu("Alex", "3 64 0", "IRON_ORE");
        run("click Alex 19", "close Alex");
        // The result goes by the filter of its own material.
        linkThroughMenus("Alex", "3 64 0", "IRON_INGOT", "6 64 0");

        run("put 3 64 0 IRON_ORE 4", "wait 20");
        // After 20 ticks the ore is still cooking, so nothing has reached the chest yet.
        assertHas(run("block 6 64 0"), "(empty");
        assertEquals(HopperNode.HopperStatus.SMELTING, node(3, 64, 0).getStatus());
        run("wait 30");
        assertHas(run("block 6 64 0"), ": IRON_INGOT x4");
        // Four items at 2 each cost 8, leaving 2.0 of the 10.
        assertHas(run("money Alex"), "Alex: 2.0");
    }

    @Test
    void orbsNearTheHopperFillDepositedBottles() throws Exception {
        config("experience-menu:\n  xp-per-bottle: 10\n");
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("give Alex GLASS_BOTTLE 3", "use Alex 3 64 0", "click Alex 13", "click Alex 11");
        // The 25-xp orb is next to the hopper; the 5-xp orb at 8 64 0 is out of reach and must
        // stay on the ground.
        run("orb 3 65 0 25", "orb 8 64 0 5", "wait 5");
        assertHas(run("entities"), "orb 5 xp");
        HopperNode node = node(3, 64, 0);
        // At 10 xp per bottle, 25 xp fills two bottles and leaves 5 as progress on the third, so
        // no empty bottle and no loose stored experience remain.
        assertEquals(2, node.getQueuedExperienceBottles());
        assertEquals(5, node.getBottleProgress());
        assertEquals(0, node.getEmptyBottleCount());
        assertEquals(0, node.getStoredExperience());
    }
}
