/*
 * Tests of a hopper's settings menu and the trusted-players and fuel-chest menus reached from it.
 * Each test places Alex's hopper at 3 64 0 and opens its settings through `openSettings`. Prompts
 * that take a chat answer are applied on the next tick, which `answer` waits for. Results are
 * checked in menu text and in the claimed node's fields, and the first test also checks them after
 * a restart.
 */
package net.norvolio.improvedhoppers;

import static net.norvolio.improvedhoppers.HopperMenusTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.HopperNode.HopperRole;
import net.norvolio.improvedhoppers.model.TransferMode;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** A hopper's settings menu and the trusted players and fuel chest menus behind it. */
class SettingsMenusTest extends ServerTestBase {

    /** Alex answers a chat prompt; the answer is applied on the next tick. */
    List<String> answer(String text) {
        // The prompt's answer is only applied on the next tick, so the wait must follow the chat
        // line.
        return run("chat Alex " + text, "wait 1");
    }

    static java.util.UUID id(String player) {
        // Trusted players are stored by UUID, so names are turned into UUIDs before lookups.
        return Bukkit.getOfflinePlayer(player).getUniqueId();
    }

    void openSettings(String player) {
        placeImprovedHopper(player, 3, 64, 0);
        // Slot 15 of the hopper menu opens the settings menu.
        run("use " + player + " 3 64 0", "click " + player + " 15");
    }

    @Test
    void settingsChangeModeColourAndNameAndKeepThemOverARestart() {
        start();
        run("join Alex op");
        openSettings("Alex");
        run("click Alex 20");
        assertHas(run("view Alex"), "\"&7Current: &fAVERAGE\"");
        // Slot 20 cycles the mode: the first click gives AVERAGE and the second PRIORITY. The
        // third click leaves AVERAGE, which the restart checks.
        run("click Alex 20");
        assertEquals(TransferMode.PRIORITY, node(3, 64, 0).getTransferMode());
        run("click Alex 20");

        assertHas(run("click Alex 21"), "Enter hex color");
        answer("#FF8800");
        // Hex FF8800 is red 255, green 136 and blue 0.
        assertHas(run("view Alex"), "RGB: 255,136,0");
        run("click Alex 21");
        assertHas(answer("purple"), "Invalid color.");
        // A rejected colour keeps the previous green value of 136.
        assertEquals(136, node(3, 64, 0).getColorG());

        assertHas(run("click Alex 24"), "Type a new name in chat");
        assertHas(answer("Ore Sorter"), "Hopper renamed to &fOre Sorter");
        assertHas(run("view Alex"), "- &9Settings: Ore Sorter");
        run("click Alex 24");
        answer("cancel");
        // Answering "cancel" leaves the name as it was.
        assertEquals("Ore Sorter", node(3, 64, 0).getName());

        // Everything checked after the restart must come from saved data.
        restart();
        HopperNode n = node(3, 64, 0);
        assertEquals("Ore Sorter", n.getName());
        assertEquals(TransferMode.AVERAGE, n.getTransferMode());
        assertEquals(255, n.getColorR());
        assertEquals(136, n.getColorG());
        assertEquals(0, n.getColorB());
    }

    @Test
    void trustedMenuAddsSwitchesAndUntrustsOverPages() {
        start();
        run("join Alex op");
        for (int i = 1; i <= 8; i++) run("join P" + i);
        openSettings("Alex");
        run("click Alex 18");
        // The first click opens the trusted menu; the second click in that menu starts the add
        // prompt.
        assertHas(run("click Alex 18"), "Type '<player> <role>' in chat");
        assertHas(answer("P1 manage"), "Trusted &eP1 &7as &fmanage");
        HopperNode n = node(3, 64, 0);
        assertEquals(HopperRole.MANAGE, n.getTrusted().get(id("P1")));
        assertHas(run("view Alex"), "10: PLAYER_HEAD x1 name=\"&eP1\"");
        // Clicking a trusted player's head switches their role, here from manage to view.
        assertHas(run("click Alex 10"), "Set role of &fP1 &eto &fview");
        assertEquals(HopperRole.VIEW, n.getTrusted().get(id("P1")));

        // Wrong answers end the prompt without a change.
        run("click Alex 18");
        assertHas(answer("P1 manage"), "Already trusted: &fP1");
        run("click Alex 18");
        assertHas(answer("P2"), "Usage: <player> <role>");
        run("click Alex 18");
        assertHas(answer("P2 admin"), "Unknown role: &fadmin");
        // None of the three wrong answers added anyone, so P1 is still the only trusted player.
        assertEquals(1, n.getTrusted().size());

        for (int i = 2; i <= 8; i++) {
            run("click Alex 18");
            answer("P" + i + " view");
        }
        assertEquals(8, n.getTrusted().size());
        // With op, the limit here is eight, so a ninth add is refused.
        assertHas(run("click Alex 18"), "Reached trusted limit (&f8&c/&f8&c).");
        List<String> first = run("view Alex");
        // Eight heads do not fit on one page.
        assertHas(first, "17: ARROW x1 name=\"&aNext Page\"");
        run("click Alex 17");
        List<String> second = run("view Alex");
        assertHas(second, "9: ARROW x1 name=\"&aPrevious Page\"");
        String last = second.stream().filter(l -> l.contains("10: PLAYER_HEAD")).findFirst().orElseThrow();
        // The head on the second page is not on the first, so pages do not overlap.
        assertFalse(first.contains(last));
        String name = last.replaceAll(".*name=\"&e(P\\d)\".*", "$1");
        // A right-click on a head removes that player from the trusted list.
        assertHas(run("click Alex 10 right"), "Untrusted &f" + name);
        assertEquals(7, n.getTrusted().size());
        assertFalse(n.getTrusted().containsKey(id(name)));
        // Seven left: back to the only page.
        assertFalse(has(run("view Alex"), "9: ARROW"));
    }

    @Test
    void trustLimitOfAPlayerWithoutPermissionsIsOne() {
        // No player here has op, so the limit falls back to one.
        start();
        run("join Alex", "join Bob", "join Carl");
        openSettings("Alex");
        run("click Alex 18", "click Alex 18");
        answer("Bob manage");
        assertHas(run("click Alex 18"), "Reached trusted limit (&f1&c/&f1&c).");
        assertNull(node(3, 64, 0).getTrusted().get(id("Carl")));
    }

    @Test
    void fuelLinkMenuLinksOnlyAFuelChestAndUnlinks() {
        start();
        run("join Alex op", "setblock 8 64 0 CHEST");
        // Eight coal around a chest crafts the Fuel Chest item.
        run("craft Alex COAL COAL COAL COAL CHEST COAL COAL COAL COAL");
        run("hold Alex " + hotbarSlotOf("Alex", "Fuel Chest"), "place Alex 6 64 0");
        openSettings("Alex");
        run("click Alex 22");
        assertHas(run("view Alex"), "10: BOOK x1 name=\"&7No Fuel Chests Linked\"");
        assertHas(run("click Alex 22"), "Right-click a Fuel Chest within");
        // A plain chest at 8 64 0 is refused, and no link is added.
        assertHas(run("use Alex 8 64 0"), "That chest isn’t a Fuel Chest.");
        assertTrue(node(3, 64, 0).getFuelLinks().isEmpty());
        assertHas(run("use Alex 6 64 0"), "Linked hopper to &6fuel chest &7@ 6,64,0");
        assertEquals(1, node(3, 64, 0).getFuelLinks().size());
        // The link records the fuel chest's coordinates.
        assertEquals(6, node(3, 64, 0).getFuelLinks().get(0).getX());

        run("use Alex 3 64 0", "click Alex 15", "click Alex 22");
        assertHas(run("view Alex"), "10: COAL x1 name=\"&6Fuel Chest\" lore=[\"&7@ &fworld &76, 64, 0\"");
        // Clicking a linked fuel chest in the menu removes that link.
        assertHas(run("click Alex 10"), "Unlinked the fuel chest at &fworld 6, 64, 0");
        assertTrue(node(3, 64, 0).getFuelLinks().isEmpty());
        // Slot 26 leads back to the settings menu.
        run("click Alex 26");
        assertHas(run("view Alex"), "- &9Settings");
    }
}
