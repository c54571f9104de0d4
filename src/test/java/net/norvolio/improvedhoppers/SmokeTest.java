package net.norvolio.improvedhoppers;

import org.junit.jupiter.api.Test;

class SmokeTest extends ServerTestBase {
    @Test
    void placedImprovedHopperIsClaimed() {
        start();
        run("join Alex op");
        placeImprovedHopper("Alex", 3, 64, 0);
        assertHas(run("block 3 64 0"), "HOPPER");
        assertHas(run("use Alex 3 64 0", "view Alex"), "[view]");
    }
}
