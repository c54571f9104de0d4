package net.norvolio.improvedhoppers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.Set;

import com.norvolio.improvedhoppers.shade.bstats.charts.CustomChart;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class HooksTest extends ServerTestBase {
    /**
     * Hook plugins started with the server for tests that need all of them.
     */
    private static final String ALL = "LuckPerms,BentoBox,SuperiorSkyblock2,DecentHolograms";

    /** The power cap follows improvedhoppers.hopper.power.<n>, with LuckPerms and on join. */
    @Test
    void powerCapFollowsPermission() {
        start("--with", ALL);
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        HopperNode node = node(3, 64, 0);
        // 1000 is the cap without any power permission.
        assertEquals(1000, node.getMaxPower());
        // LuckPerms says so off the main thread; the cap changes on the next tick.
        run("perm Alex improvedhoppers.hopper.power.5000 true");
        server.tick(1);
        assertEquals(5000, node.getMaxPower());
        // 3000 is set so that the offline grant can be shown to leave power untouched.
        node.setPower(3000);
        // Granted while offline: the cap and power stay as they were until the player joins.
        run("quit Alex", "perm Alex improvedhoppers.hopper.power.8000 true");
        server.tick(1);
        assertEquals(5000, node.getMaxPower());
        assertEquals(3000, node.getPower());
        run("join Alex");
        assertEquals(8000, node.getMaxPower());
    }

    /** A hologram over each claimed hopper, gone when it breaks. */
    @Test
    void hologramFollowsHopper() {
        start("--with", ALL);
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        // The name is built from the world and the block coordinates. The hologram sits at the
        // block centre, half a block above the block on top: 3 64 0 gives 3.5 65.5 0.5.
        assertHas(run("holograms"), "ih_world_3_64_0 at world 3.5 65.5 0.5");
        run("break Alex 3 64 0");
        assertFalse(has(run("holograms"), "ih_world_3_64_0"));
    }

    /** perIslandLimit 1 counts by island with BentoBox or SuperiorSkyblock2. */
    @ParameterizedTest
    @ValueSource(strings = {"BentoBox", "SuperiorSkyblock2"})
    void islandLimitCountsByIsland(String hook) throws Exception {
        config("general:\n  limits:\n    perIslandLimit: 1\n");
        start("--with", hook);
        run("join Alex");
        placeImprovedHopper("Alex", 3, 64, 0);
        // 10 lies on the same island square as 3, so the second hopper is refused.
        assertHas(placeImprovedHopper("Alex", 10, 64, 0), "Island hopper limit reached");
        // 130 lies on the next 128-block island square.
        placeImprovedHopper("Alex", 130, 64, 0);
        // The two nodes are at 3 and at 130. The hopper at 10 was never claimed.
        assertEquals(2, ImprovedHoppers.get().getNodes().size());
    }

    /** The bStats chart "nodes" reports the node count (bStats is off here: nothing is sent). */
    @Test
    void metricsChartCountsNodes() throws Exception {
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        placeImprovedHopper("Alex", 5, 64, 0);
        // This reads private fields by name, so renaming metrics, metricsBase or customCharts
        // breaks this test.
        Object base = field(field(ImprovedHoppers.get(), "metrics"), "metricsBase");
        // The first chart is taken, so this holds only while a single custom chart is registered.
        CustomChart chart = (CustomChart) ((Set<?>) field(base, "customCharts")).iterator().next();
        assertEquals("{\"chartId\":\"nodes\",\"data\":{\"value\":2}}",
                chart.getRequestJsonObject((message, error) -> { }, false).toString());
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static HopperNode node(int x, int y, int z) {
        return ImprovedHoppers.get().getNodes().get(LocationKey.of(new Location(Bukkit.getWorld("world"), x, y, z)));
    }
}
