package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The admin menu, its section editors, worlds and fuel values: reached by an op's command. */
class AdminMenusTest extends ServerTestBase {
    /** config.yml as saved on disk. */
    private YamlConfiguration saved() {
        // Read from disk on each call, so asserts check what was saved, not the in-memory config.
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/ImprovedHoppers/config.yml").toFile());
    }

    /** Opens the admin menu with no hopper in sight. */
    private void openAdmin(String player) {
        // Far from the hoppers placed near the origin, so settings opens the admin menu instead of
        // a hopper's.
        run("tp " + player + " 0 64 40", player + ": /ImprovedHoppers settings");
        assertHas(run("view " + player), "Settings (CHEST, 27 slots)");
    }

    /** Runs a chat answer to a prompt; the answer is handled on the next tick. */
    private List<String> answer(String player, String text) {
        return run("chat " + player + " " + text, "wait 1");
    }

    @Test
    void adminMenuPromptsToggleAndCycle() {
        start();
        run("join Alex op");
        openAdmin("Alex");
        // Slot 0 takes several answer forms. A bare number sets the max distance, "owner" toggles
        // requireOwnerOnline, and "check n" and "default n" set the other two. Anything else is
        // refused.
        run("click Alex 0");
        answer("Alex", "40");
        run("click Alex 0");
        answer("Alex", "owner");
        run("click Alex 0");
        answer("Alex", "check 60");
        run("click Alex 0");
        answer("Alex", "default 12");
        run("click Alex 0");
        assertHas(answer("Alex", "far"), "Invalid number.");
        run("click Alex 10");
        assertHas(answer("Alex", "stick"), "Set wand material to &fSTICK");
        run("click Alex 10");
        assertHas(answer("Alex", "Magic Rod"), "Set wand name to &fMagic Rod");
        // After two clicks on slot 11, storage.type must still read h2. The plain, then sneaking,
        // right-clicks on slot 3 leave autoRefuel false and prompt for regenPerTick, answered with
        // 7.
        run("click Alex 11", "click Alex 11", "click Alex 3 right", "sneak Alex on", "click Alex 3 right");
        answer("Alex", "7");
        assertHas(run("view Alex"), "lore=[\"&7enabled: true\", \"&7capacity: 1000\", \"&7regenPerTick: 7\", \"&7autoRefuel: false\"");

        YamlConfiguration c = saved();
        assertEquals(40, c.getInt("general.maxLinkDistance"));
        assertEquals(12, c.getInt("general.defaultLinkDistance"));
        assertTrue(c.getBoolean("general.requireOwnerOnline"));
        assertEquals(60, c.getInt("general.nodeCheckTicks"));
        assertEquals("STICK", c.getString("general.wand.material"));
        assertEquals("Magic Rod", c.getString("general.wand.name"));
        assertEquals("h2", c.getString("storage.type"));
        assertFalse(c.getBoolean("general.hopper.fuelchest.autoRefuel"));
        assertEquals(7, c.getInt("general.hopper.fuelchest.regenPerTick"));
        // The plug-in acts on them: its cached distances, and the wand it hands out.
        assertEquals(40, ImprovedHoppers.get().getMaxLinkDistance());
        assertTrue(ImprovedHoppers.get().isRequireOwnerOnline());
        run("close Alex", "Alex: /ImprovedHoppers wand");
        assertHas(run("inv Alex"), "STICK x1 name=\"Magic Rod\"");
    }

    @Test
    void everyEditorOpensFromTheAdminMenuAndLeadsBack() {
        start();
        run("join Alex op");
        openAdmin("Alex");
        // Each entry is "slot title". Slots 0, 10 and 11 act inside the admin menu itself, as the
        // first test shows, so they are not listed.
        String[] titles = {"1 Suction", "2 Transfer", "3 Fuel Chest", "4 Smelting", "5 Limits", "6 Hopper Particle",
                "7 Worlds", "8 Recipes", "9 Holograms", "12 Particles", "13 Fuel Values"};
        for (String entry : titles) {
            String slot = entry.substring(0, entry.indexOf(' '));
            run("click Alex " + slot);
            // Section editor titles carry this prefix before the entry name.
            assertHas(run("view Alex"), "&7- &9" + entry.substring(slot.length() + 1) + " (CHEST");
            // The back button of the section editors; any editor closed returns to the admin menu.
            run(slot.equals("1") ? "click Alex 26" : "close Alex", "wait 1");
            assertHas(run("view Alex"), "Settings (CHEST, 27 slots)");
        }
    }

    /** A boolean flipped and values typed in the suction editor; TransferTask uses them. */
    @Test
    void suctionEditorValuesAreSavedAndUsed() throws Exception {
        // Suction off from the start, so its first pass comes when the editor turns it on.
        config("general:\n  hopper:\n    suction:\n      enabled: false\n");
        start();
        run("join Alex op");
        // The hopper sits at x = 3, so the drop at x = 9 is six blocks off.
        placeImprovedHopper("Alex", 3, 64, 0);
        // Six blocks away: beyond the default range of 4, within 8. Not a filter: only BLACKLIST
        // mode sucks it.
        run("drop 9 64 0 COBBLESTONE 3");
        openAdmin("Alex");
        // The first click opens the suction editor from the admin menu; the second, in the editor,
        // prompts for the mode.
        run("click Alex 1", "click Alex 1");
        answer("Alex", "BLACKLIST");
        // Slot 5 prompts for the range. The wait lets the close settle before the view is checked.
        run("click Alex 5", "wait 2");
        // Answering a prompt: the editor is closed and the admin menu does not come back.
        assertFalse(has(run("view Alex"), "Settings"));
        answer("Alex", "8");
        run("click Alex 5");
        assertHas(answer("Alex", "far"), "Invalid number: &ffar&c, nothing changed.");
        run("click Alex 5");
        assertHas(answer("Alex", "cancel"), "Cancelled, nothing changed.");
        // Shown as 8.0: the range is kept as a decimal.
        assertHas(run("view Alex"), "5: PAPER x1 name=\"&eRange (blocks)\" lore=[\"&7Value: &f8.0\"");
        // Slot 0 turns suction on; 20 ticks give it time for a pass.
        run("click Alex 0", "wait 20");

        YamlConfiguration c = saved();
        assertTrue(c.getBoolean("general.hopper.suction.enabled"));
        assertEquals("BLACKLIST", c.getString("general.hopper.suction.mode"));
        // Compared through get, so this holds only if the value is saved as a Double, not an
        // Integer.
        assertEquals(8.0, c.get("general.hopper.suction.range"));
        // The cobblestone six blocks off was pulled in once the range became 8.
        assertHas(run("block 3 64 0"), "COBBLESTONE x3");

        // A prompt left unanswered past its 30 s timeout does not keep Back from returning to
        // the admin menu.
        run("click Alex 5", "wait 620");
        openAdmin("Alex");
        // Slot 1 opens the suction editor; slot 26 is its Back button.
        run("click Alex 1", "click Alex 26", "wait 1");
        assertHas(run("view Alex"), "Settings (CHEST, 27 slots)");
    }

    @Test
    void typedValuesKeepTheTypeOfTheKey() {
        start();
        run("join Alex op", "join Bob");
        placeImprovedHopper("Bob", 3, 64, 0);
        openAdmin("Alex");
        // Slot 5 opens Limits from the admin menu; slot 1 there prompts for perPlayerLimit.
        run("click Alex 5", "click Alex 1");
        assertHas(answer("Alex", "2.5"), "Invalid number: &f2.5");
        // The refused answer left the bundled -1 in place.
        assertEquals(-1, saved().getInt("general.limits.perPlayerLimit"));
        run("click Alex 1");
        answer("Alex", "1");
        // get returns the boxed value, so this passes only for an Integer 1, not 1.0.
        assertEquals(1, saved().get("general.limits.perPlayerLimit"));
        // The new limit holds at once: Bob's second hopper is refused.
        assertHas(placeImprovedHopper("Bob", 5, 64, 0), "Reached hopper limit");
        // Only Bob's first hopper became a node.
        assertEquals(1, ImprovedHoppers.get().getNodes().size());
    }

    @Test
    void worldsMenuDisablesAWorld() throws Exception {
        start();
        // A chest holding stone at 9 64 0, used below as the target of the refused copy.
        run("join Alex op", "setblock 9 64 0 CHEST", "put 9 64 0 STONE 1");
        placeImprovedHopper("Alex", 3, 64, 0);
        openAdmin("Alex");
        // Slot 7 opens Worlds; slot 0 there toggles the first world.
        run("click Alex 7", "click Alex 0");
        assertHas(run("view Alex"), "0: GRASS_BLOCK x1 name=\"&cworld\" lore=[\"&cDisabled\"");
        assertEquals(List.of("world"), saved().getStringList("worlds.disabled"));
        // The config watcher reloads the saved file; then copying filters there is refused.
        for (int i = 0; i < 500 && !ImprovedHoppers.get().worldDisabled(Bukkit.getWorld("world")); i++) {
            Thread.sleep(10);
            server.tick(1);
        }
        run("close Alex", "use Alex 3 64 0", "click Alex 11", "click Alex 49");
        assertHas(run("use Alex 9 64 0"), "Improved Hoppers is disabled in this world.");
        openAdmin("Alex");
        // A second toggle re-enables the world and empties the list.
        run("click Alex 7", "click Alex 0");
        assertEquals(List.of(), saved().getStringList("worlds.disabled"));
    }

    @Test
    void fuelValuesSetThePowerOfEachFuel() throws Exception {
        // One item moved uses all the power, so the fuel chest refuels it at the next run.
        config("general:\n  hopper:\n    transfer:\n      powerCostPerItem: 1000\n");
        start();
        run("join Alex", "join Bob op", "setblock 9 64 0 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        // Eight coal around a chest crafts the Fuel Chest.
        run("craft Alex COAL COAL COAL COAL CHEST COAL COAL COAL COAL");
        run("hold Alex " + hotbarSlotOf("Alex", "Fuel Chest"), "place Alex 6 64 0");
        // Sets the hopper up to draw fuel from the chest placed at 6 64 0.
        run("use Alex 3 64 0", "click Alex 15", "click Alex 22", "click Alex 22", "use Alex 6 64 0");
        link("Alex", "3 64 0", "IRON_ORE", "9 64 0");

        openAdmin("Bob");
        // Slot 13 opens Fuel Values. A left click on COAL raises it from the bundled 80 to 90; a
        // right click on COAL_BLOCK sets 710.
        run("click Bob 13", "click Bob 0", "click Bob 2 right");
        List<String> view = run("view Bob");
        assertHas(view, "0: COAL x1 name=\"&eCOAL\" lore=[\"&7Power: &f90\"");
        assertHas(view, "2: COAL_BLOCK x1 name=\"&eCOAL_BLOCK\" lore=[\"&7Power: &f710\"");
        assertEquals(90, saved().getInt("general.hopper.fuelchest.fuels.COAL"));
        assertEquals(710, saved().getInt("general.hopper.fuelchest.fuels.COAL_BLOCK"));

        // 1000 power at 90 a coal takes 12 coal (at the bundled 80 it would take 13).
        run("put 6 64 0 COAL 64", "put 3 64 0 IRON_ORE 1", "wait 30");
        assertHas(run("block 9 64 0"), "IRON_ORE x1");
        // 64 - 12 = 52 coal left.
        assertHas(run("block 6 64 0"), "COAL x52");
    }
}
