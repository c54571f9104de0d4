package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigTest extends ServerTestBase {
    /** Keys missing from config.yml are added from the bundled one; the user's values stay. */
    @Test
    void missingKeysAreAddedAtStart() throws Exception {
        // Only maxLinkDistance, the old fuelchest section and an unknown key are given, so every
        // other value checked below must come from the bundled file.
        config("general:\n  maxLinkDistance: 77\n  fuelchest:\n    enabled: false\nmyOwnKey: 1\n");
        start();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile().toFile());
        assertEquals(77, cfg.getInt("general.maxLinkDistance"));
        assertEquals("yaml", cfg.getString("storage.type"));
        assertEquals(64, cfg.getInt("general.defaultLinkDistance"));
        assertEquals("1", cfg.getString("configVersion"));
        // Keys the bundled file lacks are dropped; the old fuelchest section moves under hopper.
        assertFalse(cfg.contains("myOwnKey"));
        assertFalse(cfg.contains("general.fuelchest"));
        // The default of true makes this fail if the moved section is missing, so it proves that
        // enabled: false was carried over.
        assertFalse(cfg.getBoolean("general.hopper.fuelchest.enabled", true));
        assertTrue(cfg.contains("general.hopper.fuelchest.capacity"));
        // The running plugin sees the migrated enabled: false as power being off.
        assertFalse(ImprovedHoppers.get().isPowerEnabled());
    }

    /** config.yml and messages.yml changed on disk are reloaded while the server runs. */
    @Test
    void changedFilesAreReloaded() throws Exception {
        start();
        run("join Alex op");
        String text = Files.readString(configFile());
        Files.writeString(configFile(), text.replace("maxLinkDistance: 256", "maxLinkDistance: 99"));
        Files.writeString(configFile().resolveSibling("messages.yml"),
                "commands:\n  help:\n    player:\n      header: \"&aChanged header\"\n", StandardCharsets.UTF_8);
        // The watcher sees the change on its own thread, then reloads on a tick.
        for (int i = 0; i < 200 && !(ImprovedHoppers.get().getMaxLinkDistance() == 99
                && has(run("Alex: /ImprovedHoppers"), "Changed header")); i++) {
            server.tick(1);
            Thread.sleep(20);
        }
        // The loop runs up to 200 rounds of one tick plus 20 ms, about 4 seconds, and stops early
        // once both changes show; these asserts then report whichever change is missing.
        assertEquals(99, ImprovedHoppers.get().getMaxLinkDistance());
        assertHas(run("Alex: /ImprovedHoppers"), "&aChanged header");
    }

    private Path configFile() {
        return dir.resolve("plugins/ImprovedHoppers/config.yml");
    }
}
