/*
 * Tests the hopper's menus through the text commands of ServerTestBase. Each test places an
 * improved hopper for Alex at 3 64 0 and clicks menu slots. It then checks the open menu's title,
 * the view lines, the chat replies, and the HopperNode read from the plugin's node map.
 * openFilterMenu chains the clicks that reach a FilterMenu. hopperLinkedToChest builds on it and
 * leaves that menu open for the caller. The slot numbers are the menu layout these tests expect,
 * so moving a button means updating them here.
 */
package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.model.LocationKey;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The hopper's own menus: main menu, filter menu, link detail and type, experience. */
class HopperMenusTest extends ServerTestBase {

    static HopperNode node(int x, int y, int z) {
        return ImprovedHoppers.get().getNodes().get(LocationKey.of(Bukkit.getWorld("world"), x, y, z));
    }

    /** The first `view` line: the open menu's title. */
    String title(String player) {
        // Relies on `view` printing the title first; the line holds more than the title, so
        // callers compare its end or search inside it.
        return run("view " + player).get(0);
    }

    /** Alex opens the filter browser of the hopper at 3 64 0, searches and opens the first result. */
    void openFilterMenu(String search) {
        run("use Alex 3 64 0", "click Alex 11", "click Alex 47", "chat Alex " + search);
        // The tick lets the chat search take effect before slot 0, the first result, is clicked.
        server.tick(1);
        run("click Alex 0");
    }

    /** A hopper at 3 64 0 whose RAW_IRON filter Alex links to the chest at 5 64 0; FilterMenu open. */
    void hopperLinkedToChest() {
        // These three DIRT are what the link detail test later finds when it opens the linked
        // chest.
        run("join Alex op", "setblock 5 64 0 CHEST", "put 5 64 0 DIRT 3");
        placeImprovedHopper("Alex", 3, 64, 0);
        openFilterMenu("raw_iron");
        // Slot 18 arms linking; the following right-click on a container links the RAW_IRON filter
        // to it.
        assertHas(run("click Alex 18"), "Right-click a container to link");
        assertHas(run("use Alex 5 64 0"), "Linked &e1 &afilter to &6storage");
    }

    @Test
    void mainMenuOpensFiltersExperienceSettingsAndCloses() {
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("use Alex 3 64 0");
        assertTrue(title("Alex").endsWith("&9Improved Hoppers (CHEST, 27 slots)"));
        // Nothing can be taken out of a menu, nor moved in the inventory below it.
        assertHas(run("click Alex 0"), "(cancelled)");
        // Raw slot 40 lies in the player's inventory below the 27-slot menu (raw slots 0 to 26),
        // so shift-clicking there is cancelled too.
        assertHas(run("click Alex 40 shift"), "(cancelled)");
        run("click Alex 11");
        assertHas(List.of(title("Alex")), "- &9Filters");
        // Slot 45 leads back from the browser and slot 18 back from the experience menu; each
        // returns to the main menu first.
        run("click Alex 45", "click Alex 13");
        assertHas(List.of(title("Alex")), "- &9Experience");
        run("click Alex 18", "click Alex 15");
        assertHas(List.of(title("Alex")), "- &9Settings");
        // The first 26 returns from Settings to the main menu and the second closes it, leaving
        // the player's own Crafting view.
        run("click Alex 26", "click Alex 26");
        assertHas(List.of(title("Alex")), "Crafting");
    }

    @Test
    void filterMenuLinksAChestTogglesSmeltingAndRemovesTheFilter() {
        start();
        hopperLinkedToChest();
        // One material linked: its filter menu opens again, listing the link.
        List<String> view = run("view Alex");
        assertHas(view, "Filter: RAW_IRON");
        assertHas(view, "0: CHEST x1 name=\"&6Storage Link\" lore=[\"&7Location: &fworld 5, 64, 0\"");
        // The link is read once; the later toggles are seen through this same object.
        Link link = node(3, 64, 0).getFilters().get(Material.RAW_IRON).get(0);
        assertEquals(LinkType.STORAGE, link.getType());
        assertEquals(5, link.getX());

        assertHas(run("click Alex 19"), "Smelting turned on for &fRAW_IRON");
        assertTrue(link.isSmelt());
        assertHas(run("view Alex"), "19: BLAST_FURNACE");
        assertHas(run("click Alex 19"), "Smelting turned off");
        assertFalse(link.isSmelt());

        run("click Alex 26");
        assertTrue(title("Alex").endsWith("&9Improved Hoppers (CHEST, 27 slots)"));
        // RAW_IRON is the only filter, so it sits in browser slot 0; slot 25 of its menu removes
        // the whole filter and returns to the main menu.
        run("click Alex 11", "click Alex 0");
        assertHas(run("click Alex 25"), "Removed the &fRAW_IRON &efilter");
        assertFalse(node(3, 64, 0).getFilters().containsKey(Material.RAW_IRON));
        assertTrue(title("Alex").endsWith("&9Improved Hoppers (CHEST, 27 slots)"));
    }

    @Test
    void smeltingIsBoughtOnceAndNeedsALinkedSmeltableFilter() throws Exception {
        config("general:\n  hopper:\n    smelt:\n      purchaseRequired: true\n      unlockCost: 50.0\n");
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        openFilterMenu("raw_iron");
        assertHas(run("view Alex"), "19: BARRIER x1 name=\"&cSmelting Locked\"");
        assertHas(run("click Alex 19"), "Not enough money");
        assertFalse(node(3, 64, 0).isSmeltUnlocked());

        // Paying 50 of 100 leaves 50.0; the unlock is stored on the node rather than on one
        // filter.
        run("money Alex 100");
        assertHas(run("click Alex 19"), "Smelting unlocked.");
        assertTrue(node(3, 64, 0).isSmeltUnlocked());
        assertHas(run("money Alex"), "50.0");
        // Unlocked, but RAW_IRON is no filter with links yet; DIRT has no smelting recipe.
        assertHas(run("click Alex 19"), "Link a container for RAW_IRON first.");
        // The balance still at 50.0 afterwards shows that neither refusal charged anything.
        run("close Alex");
        openFilterMenu("dirt");
        assertHas(run("click Alex 19"), "DIRT cannot be smelted.");
        assertHas(run("money Alex"), "50.0");
    }

    @Test
    void linkDetailOpensTheContainerChangesTypeAndRemovesTheLink() {
        start();
        hopperLinkedToChest();
        run("click Alex 0");
        assertHas(List.of(title("Alex")), "- &9Link");
        run("click Alex 11");
        List<String> chest = run("view Alex");
        assertHas(chest, "Chest (CHEST, 27 slots)");
        assertHas(chest, "0: DIRT x3");

        // In the link detail menu, slot 16 toggles smelting and slot 15 opens Change Link Type,
        // whose slot 13 is FUEL and slot 15 VOID.
        run("use Alex 3 64 0", "click Alex 11", "click Alex 0", "click Alex 0");
        List<Link> links = node(3, 64, 0).getFilters().get(Material.RAW_IRON);
        assertHas(run("click Alex 16"), "Smelting turned on");
        assertTrue(links.get(0).isSmelt());

        run("click Alex 15");
        assertHas(List.of(title("Alex")), "Change Link Type");
        assertHas(run("click Alex 13"), "Link type: &fFUEL");
        assertEquals(LinkType.FUEL, links.get(0).getType());
        // A fuel link offers no smelting, so its toggle becomes a barrier.
        assertHas(run("view Alex"), "16: BARRIER x1 name=\"&7Smelting Not Available\"");
        run("click Alex 15");
        assertHas(run("click Alex 15"), "Link type: &fVOID");
        assertEquals(LinkType.VOID, links.get(0).getType());
        // A furnace is no storage target; a void link may point anywhere.
        run("setblock 5 64 0 FURNACE", "click Alex 15");
        assertHas(run("click Alex 11"), "Invalid target for type &fSTORAGE");
        assertEquals(LinkType.VOID, links.get(0).getType());
        assertHas(List.of(title("Alex")), "- &9Link");

        // The links list is the node's own list, so removing through slot 22 empties it.
        assertHas(run("click Alex 22"), "Link removed.");
        assertTrue(links.isEmpty());
        assertHas(List.of(title("Alex")), "Filter: RAW_IRON");
    }

    @Test
    void experienceMenuStoresEmptyBottlesAndHandsOutFilledOnes() {
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("use Alex 3 64 0", "click Alex 13");
        assertHas(run("click Alex 11"), "You do not have any empty bottles");
        assertHas(run("click Alex 15"), "There are no filled experience bottles");

        run("give Alex GLASS_BOTTLE 5");
        assertHas(run("click Alex 11"), "Stored &f5 &aempty bottles.");
        assertEquals(5, node(3, 64, 0).getEmptyBottleCount());
        assertFalse(has(run("inv Alex"), "GLASS_BOTTLE"));

        // 250 experience dropped above the hopper fills two of the five stored bottles; each
        // withdrawn bottle names 100 stored experience.
        run("orb 3 65 0 250");
        server.tick(100);
        run("use Alex 3 64 0", "click Alex 13");
        assertHas(run("view Alex"), "\"&7Filled bottles: &f2\"");
        assertHas(run("click Alex 15"), "Withdrew &f2 &aexperience bottles.");
        assertHas(run("inv Alex"), "EXPERIENCE_BOTTLE x2 name=\"&dStored Experience (&b100&d)\"");
        assertEquals(0, node(3, 64, 0).getQueuedExperienceBottles());
        assertHas(run("view Alex"), "\"&7Filled bottles: &f0\"");
    }
}
