package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the stand-in server in-process with the plug-in of the class path, as a server loads it,
 * in a fresh folder per test. Tests act as players through console lines and read what is shown.
 */
public abstract class ServerTestBase {
    /** The Improved Hopper recipe of the bundled config.yml. */
    protected static final String HOPPER_RECIPE =
            "IRON_INGOT REDSTONE IRON_INGOT REDSTONE HOPPER REDSTONE IRON_INGOT REDSTONE IRON_INGOT";

    /**
     * JUnit gives each test a new empty folder, so no saved state crosses tests.
     */
    @TempDir
    protected Path dir;
    protected StandinServer server;

    /** Starts the server, then runs the 40 ticks after which the plug-in has loaded its nodes. */
    protected void start(String... options) {
        server = StandinServer.start(dir.toFile(), options);
        // The 40 ticks let the plug-in load its nodes before the test acts.
        server.tick(40);
    }

    /** Stops and starts again in the same folder: what was saved is loaded again. */
    protected void restart(String... options) {
        // The same dir is kept, so the start loads what the stop saved.
        server.stop();
        start(options);
    }

    @AfterEach
    void stopServer() {
        // server is null when a test fails before start.
        if (server != null) server.stop();
    }

    /** Writes config.yml lines before the start; the plug-in adds every key they lack. */
    protected void config(String yaml) throws IOException {
        Path file = dir.resolve("plugins/ImprovedHoppers/config.yml");
        Files.createDirectories(file.getParent());
        // Each call overwrites the file, so a later call must repeat every key still wanted. Call
        // it before start or before a reload.
        Files.write(file, yaml.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs console lines; returns all that they printed. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        // Outputs are joined in the order of the lines.
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    protected static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    protected static void assertHas(List<String> out, String text) {
        assertTrue(has(out, text), () -> "no line with '" + text + "' in:\n" + String.join("\n", out));
    }

    /** A player crafts an Improved Hopper and places it: a claimed hopper owned by that player. */
    protected List<String> placeImprovedHopper(String player, int x, int y, int z) {
        run("craft " + player + " " + HOPPER_RECIPE);
        int slot = hotbarSlotOf(player, "Improved Hopper");
        return run("hold " + player + " " + slot, "place " + player + " " + x + " " + y + " " + z);
    }

    /** The first hotbar slot (0-8) whose `inv` line contains the text (a material or a name). */
    protected int hotbarSlotOf(String player, String text) {
        for (String line : run("inv " + player)) {
            for (int slot = 0; slot < 9; slot++) {
                // Only lines of hotbar slots 0 to 8 count, and the first matching line of the
                // output wins.
                if (line.startsWith("[inv]   " + slot + ": ") && line.contains(text)) return slot;
            }
        }
        // Fails the test, naming the player and the text.
        throw new AssertionError("no " + text + " in the hotbar of " + player);
    }

    /** The slot of the player's open view whose `view` line contains the text. */
    protected int viewSlotOf(String player, String text) {
        for (String line : run("view " + player)) {
            if (line.startsWith("[view]   ") && line.contains(text)) {
                // "[view]   " is 9 characters, so the slot number runs from index 9 to the colon:
                // "[view]   12: DIRT x3" gives 12.
                return Integer.parseInt(line.substring(9, line.indexOf(':')));
            }
        }
        throw new AssertionError("no " + text + " in the view of " + player);
    }

    /**
     * The owner opens the filter menu of a material as a player does: hopper menu, Filters, a
     * search by name, then the material among the results.
     */
    protected void openFilterMenu(String player, String hopperXyz, String material) {
        // Slot 11 opens Filters and 47 the name search; the chat answer applies on the next tick,
        // hence the wait 1.
        run("use " + player + " " + hopperXyz, "click " + player + " 11", "click " + player + " 47",
                "chat " + player + " " + material, "wait 1");
        // The spaces around the material keep COBBLESTONE from matching COBBLESTONE_WALL.
        run("click " + player + " " + viewSlotOf(player, ": " + material + " "));
    }

    /** From the filter menu, "link to a chest", then a right-click on the container. */
    protected List<String> linkThroughMenus(String player, String hopperXyz, String material, String containerXyz) {
        openFilterMenu(player, hopperXyz, material);
        // Slot 18 of the filter menu starts the link; the returned output lets callers look for
        // "Linked".
        return run("click " + player + " 18", "use " + player + " " + containerXyz);
    }

    /** linkThroughMenus, then the opened menu closed. */
    protected void link(String player, String hopper, String material, String container) {
        linkThroughMenus(player, hopper, material, container);
        // Closes the menu the link left open, so later steps start with no open view.
        run("close " + player);
    }
}
