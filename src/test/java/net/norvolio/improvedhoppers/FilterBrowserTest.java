package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;

/** The filter browser (HopperMenu) and what it starts. */
class FilterBrowserTest extends ServerTestBase {
    /**
     * This assumes the test placed exactly one hopper, so the first node is that hopper.
     */
    private static HopperNode node() {
        return ImprovedHoppers.get().getNodes().values().iterator().next();
    }

    private Map<Material, List<Link>> filters() {
        return node().getFilters();
    }

    /** Opens the browser of the hopper at 3 64 0 as Alex does: right-click it, then Filters. */
    private void openBrowser() {
        // Slot 11 of the main menu is the Filters button.
        run("use Alex 3 64 0", "click Alex 11");
    }

    @Test
    void browserScenario() {
        start();
        run("join Alex", "setblock 6 64 0 CHEST", "setblock 9 64 0 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        openBrowser();
        // The search lists materials that are not filters yet.
        run("click Alex 47", "chat Alex iron", "wait 1");
        // A right-click selects without opening. Slots are looked up by name rather than
        // hard-coded.
        run("click Alex " + viewSlotOf("Alex", ": IRON_ORE ") + " right",
                "click Alex " + viewSlotOf("Alex", ": RAW_IRON ") + " right");
        assertHas(run("view Alex"), "Selected: &f2");
        // Slot 48 links the whole selection to the next container used.
        assertHas(run("click Alex 48"), "Right-click a container to link &e2");
        run("use Alex 6 64 0");
        assertEquals(Set.of(Material.IRON_ORE, Material.RAW_IRON), filters().keySet());
        for (List<Link> links : filters().values()) {
            assertEquals(1, links.size());
            assertEquals(6, links.get(0).getX());
        }

        // Both filters listed once the search is dropped (right-click on the search button).
        openBrowser();
        // Without the query, all filters are listed from slot 0, and IRON_ORE comes first.
        run("click Alex 47 right");
        List<String> view = run("view Alex");
        assertHas(view, "0: IRON_ORE x1 name=\"&eIRON_ORE\" lore=[\"&7Links: &f1\"");
        assertHas(view, "1: RAW_IRON");
        // Open IRON_ORE, its link, remove it; back in the browser, undo.
        run("click Alex 0", "click Alex 0");
        assertHas(run("view Alex"), "Remove Link");
        run("click Alex 22");
        assertTrue(filters().get(Material.IRON_ORE).isEmpty());
        // 26 goes back to the main menu and 11 reopens the browser, so the undo history outlives
        // leaving the browser.
        run("click Alex 26", "click Alex 11");
        assertHas(run("click Alex 52"), "Undid the last change.");
        assertEquals(1, filters().get(Material.IRON_ORE).size());
        assertHas(run("view Alex"), "0: IRON_ORE x1 name=\"&eIRON_ORE\" lore=[\"&7Links: &f1\"");

        // Copy filters from the other chest: new ones added, existing ones kept.
        run("put 9 64 0 COBBLESTONE 5", "put 9 64 0 IRON_ORE 2");
        assertHas(run("click Alex 49"), "Right-click a container to copy");
        List<String> out = run("use Alex 9 64 0");
        assertHas(out, "Added filter: &eCOBBLESTONE");
        assertHas(out, "Skipped existing filter: &fIRON_ORE");
        assertEquals(Set.of(Material.IRON_ORE, Material.RAW_IRON, Material.COBBLESTONE), filters().keySet());
        assertEquals(1, filters().get(Material.IRON_ORE).size());

        // Statistics, simulation and item search open from the browser.
        openBrowser();
        run("click Alex 50");
        // 49 followed by 11 returns to the browser before the next screen is opened with 51 or a
        // shift-click.
        assertHas(run("view Alex"), "Statistics (CHEST, 54 slots)");
        run("click Alex 49", "click Alex 11", "click Alex 51");
        assertHas(run("view Alex"), "Simulation (CHEST, 54 slots)");
        run("click Alex 49", "click Alex 11", "click Alex 1 shift");
        assertHas(run("view Alex"), "Search: IRON_ORE");
    }

    @Test
    void selectionUndoAndRedoRules() throws Exception {
        // A limit of one filter makes the second selected material overflow.
        config("general:\n  limits:\n    filterLimit: 1\n");
        start();
        run("join Alex", "setblock 6 64 0 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        openBrowser();
        // A fresh hopper has no history. 52 undoes and a right-click on 52 redoes.
        assertHas(run("click Alex 52"), "Nothing to undo.");
        assertHas(run("click Alex 52 right"), "Nothing to redo.");
        assertHas(run("click Alex 48"), "Select items first");
        // A right-click twice unselects.
        run("click Alex 47", "chat Alex sand", "wait 1");
        int sand = viewSlotOf("Alex", ": SAND ");
        run("click Alex " + sand + " right", "click Alex " + sand + " right");
        assertHas(run("view Alex"), "Selected: &f0");
        // Over the filter limit, the rest of the selection is skipped.
        run("click Alex " + sand + " right", "click Alex " + viewSlotOf("Alex", ": SANDSTONE ") + " right",
                "click Alex 48");
        assertHas(run("use Alex 6 64 0"), "1 filter was skipped");
        assertEquals(Set.of(Material.SAND), filters().keySet());

        // Removing the filter, then undo and redo from the browser.
        run("click Alex 11", "click Alex 47 right", "click Alex 0", "click Alex 25");
        assertTrue(filters().isEmpty());
        run("click Alex 11", "click Alex 52");
        assertEquals(1, filters().get(Material.SAND).size());
        assertHas(run("click Alex 52 right"), "Redid the last change.");
        // Redo repeats the removal, so SAND is gone again.
        assertFalse(filters().containsKey(Material.SAND));
    }

    @Test
    void focusOpensThePageOfTheFilter() {
        start();
        run("join Alex", "setblock 9 64 0 CHEST", "setblock 9 64 1 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        // 50 filters copied from a double chest: two pages of 45.
        int added = 0;
        // Takes the first 50 item materials in enum order, skipping air, one each into the double
        // chest made of 9 64 0 and 9 64 1.
        for (Material m : Material.values()) {
            if (added == 50) break;
            if (m.isItem() && !m.isAir()) {
                run("put 9 64 0 " + m + " 1");
                added++;
            }
        }
        openBrowser();
        run("click Alex 49", "use Alex 9 64 0");
        assertEquals(50, filters().size());
        // The name that sorts last lands on page two, since 50 = 45 + 5, so it is not visible when
        // the browser opens.
        String lastName = filters().keySet().stream().map(Enum::name).sorted().reduce((a, b) -> b).orElseThrow();

        openBrowser();
        assertFalse(has(run("view Alex"), ": " + lastName + " "));
        // Slot 53 goes to the next page.
        run("click Alex 53");
        run("click Alex " + viewSlotOf("Alex", ": " + lastName + " "));
        assertHas(run("view Alex"), "Filter: " + lastName);
        // Back from the filter: the main menu, whose Filters button opens the page of that filter.
        run("click Alex 26", "click Alex 11");
        // The browser reopens on page two, where the filter last opened sits.
        assertHas(run("view Alex"), ": " + lastName + " ");
    }
}
