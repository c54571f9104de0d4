/*
 * Tests item and block behaviour outside the menus. It covers crafted and configured recipes, who
 * may open a claimed hopper, and the cancelling of vanilla transfers that touch one. It also
 * covers the protection and removal of the wand and remote, and thrown stored-experience bottles.
 * node and player read plugin and server state directly, so the asserts check real objects as well
 * as printed output.
 */
package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.util.Items;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Crafting, opening claimed hoppers, vanilla moves, tools, stored-XP bottles. */
class ItemsAndBlocksTest extends ServerTestBase {

    static HopperNode node(int x, int y, int z) {
        return ImprovedHoppers.get().getNodes().get(LocationKey.of(Bukkit.getWorld("world"), x, y, z));
    }

    Player player(String name) {
        return server.server().getPlayerExact(name);
    }

    @Test
    void craftedImprovedHopperIsTaggedWithItsOwnIdAndFuelChestIsNamed() {
        start();
        run("join Alex");
        String first = String.join("\n", run("craft Alex " + HOPPER_RECIPE));
        String second = String.join("\n", run("craft Alex " + HOPPER_RECIPE));
        assertTrue(first.contains("name=\"&bImproved Hopper\"") && first.contains("improvedhoppers:improved_hopper=1"), first);
        // Captures the 36-character UUID after improved_hopper_id=; (?s) lets .* span the output's
        // several lines.
        String id = first.replaceAll("(?s).*improved_hopper_id=([0-9a-f-]{36}).*", "$1");
        assertEquals(36, id.length(), first);
        // A second craft must carry a different id, so each crafted hopper is told apart.
        assertFalse(second.contains(id), "two crafted hoppers share an id:\n" + first + "\n" + second);
        // Eight COAL around a CHEST, read row by row, make the named Fuel Chest.
        assertHas(run("craft Alex COAL COAL COAL COAL CHEST COAL COAL COAL COAL"), "CHEST x1 name=\"&6Fuel Chest\"");
    }

    @Test
    void recipesFollowTheConfig() throws Exception {
        // Symbols are those of the bundled recipe: the config update drops any other key.
        config("recipes:\n  improvedHopper:\n    resultName: \"&cRouter\"\n    shape: [\"RIR\", \"IHI\", \"RIR\"]\n"
                + "    ingredients: {I: GOLD_INGOT, R: REDSTONE, H: HOPPER}\n"
                + "  fuelChest:\n    shape: [\"CC\", \"CX\"]\n");
        start();
        run("join Alex");
        // The configured shape replaces the default, so the usual grid yields nothing, while the
        // REDSTONE and GOLD_INGOT grid gives the renamed hopper.
        assertHas(run("craft Alex " + HOPPER_RECIPE), "no result");
        assertHas(run("craft Alex REDSTONE GOLD_INGOT REDSTONE GOLD_INGOT HOPPER GOLD_INGOT REDSTONE GOLD_INGOT REDSTONE"),
                "HOPPER x1 name=\"&cRouter\" data={improvedhoppers:improved_hopper=1, improvedhoppers:improved_hopper_id=");
        // The two-row fuelChest shape is rejected at start with this log line, and afterwards no
        // fuel chest recipe crafts.
        assertHas(server.output(), "Invalid recipe shape for fuelChest: expected 3 rows.");
        assertHas(run("craft Alex COAL COAL COAL COAL CHEST COAL COAL COAL COAL"), "no result");
    }

    @Test
    void ownerManagerAndAdminOpenTheMenuOthersAreRefused() {
        start();
        run("join Alex", "join Bob", "join Carl", "join Dan", "join Eve", "op Dan");
        placeImprovedHopper("Alex", 3, 64, 0);
        // Bob gets MANAGE and Carl VIEW in the trusted map, and Dan is an operator; only the
        // owner, MANAGE and the operator get the menu.
        node(3, 64, 0).getTrusted().put(player("Bob").getUniqueId(), HopperNode.HopperRole.MANAGE);
        node(3, 64, 0).getTrusted().put(player("Carl").getUniqueId(), HopperNode.HopperRole.VIEW);
        for (String name : List.of("Alex", "Bob", "Dan")) {
            assertHas(run("use " + name + " 3 64 0", "view " + name), "Improved Hoppers (CHEST, 27 slots)");
        }
        for (String name : List.of("Carl", "Eve")) {
            List<String> out = run("use " + name + " 3 64 0", "view " + name);
            assertHas(out, "[to " + name + "] &cYou cannot manage this hopper.");
            // A refused player keeps their own Crafting view.
            assertHas(out, name + ": Crafting (CRAFTING");
        }
        // An unclaimed hopper opens as vanilla.
        run("setblock 5 64 0 HOPPER");
        assertHas(run("use Eve 5 64 0", "view Eve"), "(HOPPER, 5 slots)");
    }

    @Test
    void vanillaMovesTouchingClaimedHoppersAreCancelled() {
        start();
        run("join Alex");
        // An ordinary hopper between two chests pulls, picks up and pushes.
        run("setblock 0 66 5 CHEST", "setblock 0 65 5 HOPPER", "setblock 0 64 5 CHEST", "put 0 66 5 STONE 1", "drop 0 66 5 DIRT");
        // An ordinary hopper above and one below a claimed one: nothing moves into, out of or by it.
        placeImprovedHopper("Alex", 3, 65, 0);
        run("setblock 3 66 0 HOPPER", "put 3 66 0 STONE 1", "drop 3 66 0 DIRT", "put 3 65 0 COBBLESTONE 1",
                "setblock 3 64 0 HOPPER", "setblock 3 63 0 CHEST", "wait 40");
        // The ordinary hopper pulled the STONE from above and picked up the DIRT, so vanilla moves
        // do run in this world.
        List<String> moved = run("block 0 64 5");
        assertHas(moved, "STONE x1");
        assertHas(moved, "DIRT x1");
        // Around the claimed hopper nothing moves: the STONE stays above, the COBBLESTONE stays
        // inside, the chest below stays empty, and the DIRT item is the only entity.
        assertHas(run("block 3 66 0"), "STONE x1");
        assertHas(run("block 3 65 0"), "0: COBBLESTONE x1");
        assertHas(run("block 3 63 0"), "(empty");
        assertEquals(List.of("[entities] item DIRT x1 at world 3.5 66.5 0.5"), run("entities"));
    }

    @Test
    void wandAndRemoteStayPutAndAreRemovedOnQuit() {
        start();
        run("join Alex", "give Alex STONE 1", "give Alex DIRT 1", "Alex: /ImprovedHoppers wand", "Alex: /ImprovedHoppers remote");
        // Raw slots of the player's own view: 36-44 are the hotbar.
        int stone = 36 + hotbarSlotOf("Alex", "STONE");
        // Example: an item at hotbar index 2 is raw slot 38.
        int wand = 36 + hotbarSlotOf("Alex", "Link Wand");
        int remote = 36 + hotbarSlotOf("Alex", "Remote Controller");
        assertHas(run("click Alex " + wand), "(cancelled)");
        assertHas(run("click Alex " + remote + " shift"), "(cancelled)");
        assertFalse(has(run("click Alex " + stone), "(cancelled)"));
        // Nor does a number key over a chest slot swap the wand in from the hotbar.
        run("setblock 0 64 3 CHEST", "use Alex 0 64 3");
        // keyN presses number key N over chest slot 0; subtracting 36 turns the raw slot back into
        // a hotbar index.
        assertHas(run("click Alex 0 key" + (wand - 36)), "(cancelled)");
        assertFalse(has(run("click Alex 0 key" + (stone - 36)), "(cancelled)"));
        run("close Alex");
        assertHas(run("hold Alex " + (wand - 36), "toss Alex"), "stays in the hand (cancelled)");
        assertHas(run("hold Alex " + (remote - 36), "toss Alex"), "stays in the hand (cancelled)");
        assertHas(run("hold Alex " + hotbarSlotOf("Alex", "DIRT"), "toss Alex"), "[toss] Alex: DIRT x1 at");
        // Rejoining shows the wand and remote removed on quit, while the ordinary STONE stays.
        run("quit Alex", "join Alex");
        List<String> inv = run("inv Alex");
        assertHas(inv, "STONE x1");
        assertFalse(has(inv, "Link Wand") || has(inv, "Remote Controller"), String.join("\n", inv));
    }

    @Test
    void thrownStoredExperienceBottleGivesItsStoredExperience() {
        start();
        run("join Alex");
        // The bottle from Items.createExperienceBottle(250) goes straight into hotbar slot 0;
        // thrown, it yields a single 250-point orb.
        player("Alex").getInventory().setItem(0, Items.createExperienceBottle(250));
        run("hold Alex 0");
        assertHas(run("throw Alex"), "[throw] Alex: experience 250");
        assertHas(run("entities"), "orb 250 xp");
        // A plain bottle keeps the vanilla 3 to 11.
        run("give Alex EXPERIENCE_BOTTLE 1");
        run("hold Alex " + hotbarSlotOf("Alex", "EXPERIENCE_BOTTLE"));
        String plain = run("throw Alex").stream().filter(l -> l.startsWith("[throw]")).findFirst().orElseThrow();
        // Keeps the digits after "experience" in the throw line.
        int xp = Integer.parseInt(plain.replaceAll(".*experience (\\d+)", "$1"));
        assertTrue(xp >= 3 && xp <= 11, plain);
    }
}
