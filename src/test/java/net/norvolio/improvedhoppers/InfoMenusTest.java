/*
 * Tests the three info menus opened from the filter browser: statistics (slot 50), simulation
 * (slot 51) and item search (shift-click on a filter). Each test links filters with the inherited
 * link helper, fills chests with put, opens the browser with openBrowser, and checks the view
 * lines. The item search test also checks who sees which hoppers, and what happens when a listed
 * container is removed.
 */
package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Statistics, simulation and item search, reached from the filter browser. */
class InfoMenusTest extends ServerTestBase {
    private void openBrowser(String player, String hopper) {
        run("use " + player + " " + hopper, "click " + player + " 11");
    }

    @Test
    void statsShowItemsMovedPerMinute() {
        start();
        run("join Alex", "setblock 6 64 0 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        link("Alex", "3 64 0", "RAW_IRON", "6 64 0");
        // After 20 ticks all five RAW_IRON have passed through the hopper into the linked chest.
        run("put 3 64 0 RAW_IRON 5", "wait 20");
        assertHas(run("block 6 64 0"), "RAW_IRON x5");
        openBrowser("Alex", "3 64 0");
        run("click Alex 50");
        List<String> view = run("view Alex");
        // Slot 16 is the current minute, with its stack size following the count; slot 15, one
        // minute earlier, shows 0 items as a single pane.
        assertHas(view, "15: ORANGE_STAINED_GLASS_PANE x1 name=\"&e1m ago\" lore=[\"&7Items: &f0\"]");
        assertHas(view, "16: ORANGE_STAINED_GLASS_PANE x5 name=\"&eNow\" lore=[\"&7Items: &f5\"]");
        assertHas(view, "22: PAPER x1 name=\"&bTotal Moved\" lore=[\"&f5 items\"]");
    }

    @Test
    void simulationShowsFirstLinkThatCanTakeEachItem() {
        start();
        run("join Alex", "setblock 6 64 0 CHEST", "setblock 9 64 0 CHEST", "setblock 12 64 0 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        // 1728 = 27 slots × 64 STONE, so chest 6 64 0 is completely full and can take nothing.
        run("put 6 64 0 STONE 1728");
        // IRON_ORE: a full chest first, then two with room; SAND: only the full one.
        link("Alex", "3 64 0", "IRON_ORE", "6 64 0");
        link("Alex", "3 64 0", "IRON_ORE", "9 64 0");
        link("Alex", "3 64 0", "IRON_ORE", "12 64 0");
        link("Alex", "3 64 0", "SAND", "6 64 0");
        // COBBLESTONE: its link turned into a void link (LinkDetailMenu, ChangeTypeMenu).
        link("Alex", "3 64 0", "COBBLESTONE", "12 64 0");
        openBrowser("Alex", "3 64 0");
        // COBBLESTONE's filter, its link in slot 0, Change Link Type (15), then VOID (15).
        run("click Alex " + viewSlotOf("Alex", ": COBBLESTONE "), "click Alex 0", "click Alex 15", "click Alex 15");
        openBrowser("Alex", "3 64 0");
        run("click Alex 51");
        List<String> view = run("view Alex");
        assertHas(view, "COBBLESTONE x1 name=\"&bCOBBLESTONE\" lore=[\"&7-> &fVoid\"]");
        // The full chest is passed over for 9 64 0, the first link with room, so 12 64 0 is not
        // shown.
        assertHas(view, "IRON_ORE x1 name=\"&bIRON_ORE\" lore=[\"&7-> &fworld 9,64,0\"]");
        assertHas(view, "SAND x1 name=\"&bSAND\" lore=[\"&7-> &fNo valid destination\"]");
    }

    @Test
    void itemSearchFindsMaterialAcrossManagedHoppers() {
        start();
        run("join Alex", "join Bob op", "setblock 6 64 0 CHEST", "setblock 23 64 0 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        placeImprovedHopper("Bob", 20, 64, 0);
        link("Alex", "3 64 0", "RAW_IRON", "6 64 0");
        link("Bob", "20 64 0", "RAW_IRON", "23 64 0");
        run("put 6 64 0 RAW_IRON 5", "put 23 64 0 RAW_IRON 7");

        // Alex manages only his hopper; Bob, an admin, sees both, the largest count first.
        openBrowser("Alex", "3 64 0");
        // Shift-clicking a filter opens the item search for its material.
        run("click Alex " + viewSlotOf("Alex", ": RAW_IRON ") + " shift");
        List<String> view = run("view Alex");
        assertHas(view, "0: CHEST x1 name=\"&b5 x RAW_IRON\" lore=[\"&7@ &fworld &76, 64, 0\"");
        assertFalse(has(view, "7 x RAW_IRON"));
        openBrowser("Bob", "20 64 0");
        run("click Bob " + viewSlotOf("Bob", ": RAW_IRON ") + " shift");
        view = run("view Bob");
        assertHas(view, "0: CHEST x1 name=\"&b7 x RAW_IRON\"");
        assertHas(view, "1: CHEST x1 name=\"&b5 x RAW_IRON\"");

        // Left-click opens the container, right-click teleports on top of it.
        run("click Alex 0");
        assertHas(run("view Alex"), "Chest (CHEST, 27 slots)");
        assertHas(run("click Bob 1 right"), "Teleported.");
        Location at = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.getName().equals("Bob")).findFirst().orElseThrow().getLocation();
        // Bob lands at the middle of the chest's top: block 6 64 0 gives 6.5, 65.0, 0.5.
        assertEquals(List.of(6.5, 65.0, 0.5), List.of(at.getX(), at.getY(), at.getZ()));
        run("setblock 6 64 0 AIR");
        assertHas(run("click Bob 1"), "That container is gone.");
    }
}
