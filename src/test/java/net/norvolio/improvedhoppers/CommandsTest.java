/*
 * Exercises the /ImprovedHoppers command on the test server. Each test starts the plug-in, joins
 * players and runs subcommands as a player or the console. It then checks the lines sent back,
 * tagged "[to name]" or "[console]", and plug-in state such as nodes and their max power. The
 * tests cover help and permission gating, the update check with no network, the wand, remote and
 * restore items, reload, power apply, the settings menu and tab completion. The helpers read a
 * node from the plug-in's map, find the online player Alex and poll the output for a line that
 * arrives later.
 */
package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** /ImprovedHoppers and its subcommands, run by players and the console. */
class CommandsTest extends ServerTestBase {

    /**
     * Null when no node is stored at that block of the world named world.
     */
    private HopperNode node(int x, int y, int z) {
        return ImprovedHoppers.get().getNodes().get(LocationKey.of(Bukkit.getWorld("world"), x, y, z));
    }

    /**
     * Only valid once Alex has joined; with no such player, Optional.get throws
     * NoSuchElementException.
     */
    private static Player alex() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals("Alex")).findFirst().get();
    }

    /** Ticks until a line with the text is printed (the update check answers from another thread). */
    private void awaitLine(String text) throws InterruptedException {
        // Up to 250 rounds of one tick and a 20 ms sleep, about five seconds, so a result from
        // another thread has time to show up; if it never does, the assert below fails.
        for (int i = 0; i < 250 && !has(server.output(), text); i++) {
            server.tick(1);
            Thread.sleep(20);
        }
        assertHas(server.output(), text);
    }

    @Test
    void helpForPlayerAndConsole() {
        start();
        run("join Bob", "join Alex op");
        List<String> bob = run("Bob: /ImprovedHoppers");
        assertHas(bob, "[to Bob] &f/ImprovedHoppers wand");
        assertHas(bob, "/ImprovedHoppers power apply");
        // Help lists only what the sender may use: Bob, not an op, sees no update line until he is
        // given improvedhoppers.admin.update.
        assertFalse(has(bob, "/ImprovedHoppers update"));
        assertHas(run("Alex: /ImprovedHoppers"), "[to Alex] &f/ImprovedHoppers update");
        run("perm Bob improvedhoppers.admin.update true");
        assertHas(run("Bob: /ImprovedHoppers"), "[to Bob] &f/ImprovedHoppers update");
        List<String> console = run("console: /ImprovedHoppers");
        assertHas(console, "[console] &f/ImprovedHoppers reload");
        // The console gets admin lines such as reload but none of the player-only ones like wand.
        assertFalse(has(console, "wand"));
    }

    @Test
    void updateCheckFailsWithoutNetwork() throws InterruptedException {
        start();
        // The check at enable only logs its outcome.
        awaitLine("WARNING: Update check failed");
        run("join Bob", "join Alex op");
        assertHas(run("Bob: /ImprovedHoppers update"), "[to Bob] &cNo permission.");
        // The first reply comes at once, and the failure follows later from the check on another
        // thread, hence awaitLine.
        assertHas(run("console: /ImprovedHoppers update"), "[console] &7Checking for updates...");
        awaitLine("[console] &cUpdate check failed: &7");
        assertHas(run("Alex: /ImprovedHoppers update"), "[to Alex] &7Checking for updates...");
        awaitLine("[to Alex] &cUpdate check failed: &7");
    }

    @Test
    void updateCheckDisabledInConfig() throws Exception {
        // Config written before start that turns the checker off, so the command refuses without
        // checking.
        config("general:\n  updateChecker:\n    enabled: false\n");
        start();
        assertHas(run("console: /ImprovedHoppers update"), "[console] &cUpdate checks are disabled in config.");
    }

    @Test
    void nonAdminsAndTheConsoleAreTurnedAway() {
        start();
        run("join Bob", "join Alex op");
        assertHas(run("Bob: /ImprovedHoppers reload"), "[to Bob] &cNo permission.");
        assertHas(run("Bob: /ImprovedHoppers power apply"), "[to Bob] &cNo permission.");
        assertHas(run("console: /ImprovedHoppers wand"), "[console] &cPlayers only.");
        // Alex is allowed, but power takes only the apply argument, so a bare power prints its
        // usage.
        assertHas(run("Alex: /ImprovedHoppers power"), "&cUsage: /ImprovedHoppers power apply");
        assertHas(run("Alex: /ImprovedHoppers nonsense"), "&cUnknown subcommand.");
    }

    /** With the wand on and in hand, one link session links several chests. */
    @Test
    void wandKeepsTheLinkSessionOpen() {
        start();
        run("join Alex op", "setblock 6 64 0 CHEST", "setblock 6 64 3 CHEST", "setblock 6 64 6 CHEST");
        placeImprovedHopper("Alex", 3, 64, 0);
        assertHas(run("Alex: /ImprovedHoppers wand"), "Link wand enabled");
        int wand = hotbarSlotOf("Alex", "name=\"&eLink Wand\" data={improvedhoppers:link_wand=1}");
        // Main menu, Filters, search "cobblestone", its filter, link button.
        run("hold Alex " + wand, "use Alex 3 64 0", "click Alex 11", "click Alex 47", "chat Alex cobblestone", "wait 2");
        run("click Alex 0");
        // Slot 18 of the filter's screen starts the link session that right-clicks on containers
        // complete.
        assertHas(run("click Alex 18"), "Right-click a container to link");
        assertHas(run("use Alex 6 64 0"), "Linked &e1 &afilter to &6storage &7@ 6,64,0");
        // Clicks without the wand in hand are ignored; the session waits.
        run("give Alex STONE");
        run("hold Alex " + hotbarSlotOf("Alex", "STONE"));
        // The chest at 6,64,3 stays unlinked while STONE is held, and the same click succeeds once
        // the wand is back in hand.
        assertFalse(has(run("use Alex 6 64 3"), "Linked"));
        run("hold Alex " + wand);
        assertHas(run("use Alex 6 64 3"), "Linked &e1 &afilter to &6storage &7@ 6,64,3");
        // Both clicks added a link to the one COBBLESTONE filter.
        assertEquals(2, node(3, 64, 0).getFilters().get(Material.COBBLESTONE).size());

        // Turned off: the wand item goes and so does the session.
        assertHas(run("Alex: /ImprovedHoppers wand"), "Link wand disabled");
        assertFalse(has(run("inv Alex"), "Link Wand"));
        // With the session ended, the third chest cannot be linked.
        assertFalse(has(run("use Alex 6 64 6"), "Linked"));
    }

    @Test
    void remoteIsGivenThenTaken() {
        start();
        run("join Alex");
        assertHas(run("Alex: /ImprovedHoppers remote"), "Remote controller added");
        assertHas(run("inv Alex"), "NETHER_STAR x1 name=\"&dRemote Controller\"");
        // A second call toggles the remote off and takes the item back.
        assertHas(run("Alex: /ImprovedHoppers remote"), "Remote controller removed");
        assertFalse(has(run("inv Alex"), "Remote Controller"));
    }

    @Test
    void restoreRepairsTheHopperInHand() {
        start();
        run("join Alex", "give Alex HOPPER");
        // A hopper from give carries no plug-in data, so restore refuses it.
        assertHas(run("Alex: /ImprovedHoppers restore"), "&cThat hopper is missing Improved Hoppers data.");
        // A hopper that kept only its name has lost its tag and id.
        ItemStack broken = new ItemStack(Material.HOPPER);
        ItemMeta meta = broken.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&bImproved Hopper"));
        broken.setItemMeta(meta);
        alex().getInventory().setItem(0, broken);
        assertHas(run("Alex: /ImprovedHoppers restore"), "[to Alex] &aRestored your Improved Hopper.");
        // Restore added both the marker tag and an id; the id's value is not checked.
        assertHas(run("inv Alex"), "0: HOPPER x1 name=\"&bImproved Hopper\" data={improvedhoppers:improved_hopper=1, improvedhoppers:improved_hopper_id=");
        // Run again on the repaired item, restore reports that there is nothing to do.
        assertHas(run("Alex: /ImprovedHoppers restore"), "&eThat hopper is already functional.");
    }

    @Test
    void restoreSessionClaimsTheNextClickedHopper() {
        start();
        // The stone under the hopper is the wrong block that the session has to ignore.
        run("join Alex", "setblock 5 64 0 HOPPER", "setblock 5 63 0 STONE", "give Alex STONE");
        assertHas(run("Alex: /ImprovedHoppers restore"), "&eRight-click the broken hopper you want to restore.");
        // A click on something else keeps the session.
        assertHas(run("use Alex 5 63 0"), "&cRight-click the broken hopper you want to restore.");
        assertHas(run("use Alex 5 64 0"), "[to Alex] &aRestored your Improved Hopper.");
        assertEquals(alex().getUniqueId(), node(5, 64, 0).getOwner());
        // Session over: the next click opens the hopper's menu.
        run("close Alex");
        assertHas(run("use Alex 5 64 0", "view Alex"), "[view] Alex: &9Improved Hoppers (CHEST");
    }

    @Test
    void reloadReadsConfigMessagesAndRebuildsHolograms() throws Exception {
        // Started with DecentHolograms so the reload has holograms to rebuild.
        start("--with", "DecentHolograms");
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        Path folder = dir.resolve("plugins/ImprovedHoppers");
        // Appended override of the reload message, so the reply proves messages.yml was read
        // again.
        Files.write(folder.resolve("messages.yml"), "\ncommands:\n  reload:\n    success: '&aAll read again.'\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        String cfg = new String(Files.readAllBytes(folder.resolve("config.yml")), StandardCharsets.UTF_8);
        // Relies on the saved config holding maxLinkDistance: 256; otherwise replace changes
        // nothing and the max: 300 check fails.
        Files.write(folder.resolve("config.yml"), cfg.replace("maxLinkDistance: 256", "maxLinkDistance: 300").getBytes(StandardCharsets.UTF_8));
        // No tick in between, so the file watcher has not reloaded anything yet.
        assertHas(run("Alex: /ImprovedHoppers reload"), "[to Alex] &aAll read again.");
        assertHas(run("holograms"), "ih_world_3_64_0");
        // Looking at empty air above the hopper makes settings open the admin menu, whose distance
        // entry shows the reread maximum.
        run("look Alex 3 70 0", "Alex: /ImprovedHoppers settings");
        assertHas(run("view Alex"), "&7max: 300");
    }

    @Test
    void powerApplyCapsEachNodeToItsOwnersLimit() {
        start();
        // The power permission raises Alex's node to 5000 while Alex is online.
        run("join Alex", "perm Alex improvedhoppers.hopper.power.5000 true");
        placeImprovedHopper("Alex", 3, 64, 0);
        assertEquals(5000, node(3, 64, 0).getMaxPower());
        // Offline, Alex's limit is the default capacity of 1000.
        run("quit Alex");
        assertHas(run("console: /ImprovedHoppers power apply"), "[console] &aPower settings applied.");
        // The cap drops from 5000 to 1000 only once apply runs.
        assertEquals(1000, node(3, 64, 0).getMaxPower());
    }

    @Test
    void settingsOpensTheHopperInSightOrTheAdminMenu() {
        start();
        run("join Alex op", "join Bob");
        placeImprovedHopper("Alex", 3, 64, 0);
        run("tp Alex 3 65 5", "look Alex 3 64 0", "Alex: /ImprovedHoppers settings");
        // From five blocks off the hopper's own menu opens, recognised by its Trusted Players
        // button.
        assertHas(run("view Alex"), "18: PLAYER_HEAD x1 name=\"&aTrusted Players\"");
        // Seven blocks away the hopper is out of reach: the admin menu opens instead.
        run("close Alex", "tp Alex 3 65 7", "look Alex 3 64 0", "Alex: /ImprovedHoppers settings");
        assertHas(run("view Alex"), "0: COMPASS x1 name=\"&aMax Link Distance\"");
        // Bob, not an op, is refused on Alex's hopper, and with no hopper in sight he gets a
        // prompt to look at one instead of the admin menu.
        assertHas(run("look Bob 3 64 0", "Bob: /ImprovedHoppers settings"), "[to Bob] &cYou don't have access.");
        assertHas(run("look Bob 3 70 0", "Bob: /ImprovedHoppers settings"), "[to Bob] &cLook at a claimed hopper.");
    }

    @Test
    void tabCompletesSubcommands() {
        start();
        run("join Alex");
        // Completions for the prefix r come in this order: remote, restore, reload.
        assertHas(run("tab Alex /ImprovedHoppers r"), "[tab] remote, restore, reload");
        assertHas(run("tab Alex /ImprovedHoppers power a"), "[tab] apply");
    }
}
