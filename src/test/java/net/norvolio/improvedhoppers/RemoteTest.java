/*
 * Tests for the remote controller item, which Alex gets through the remote command and holds in
 * the hotbar. Using it with no block opens an overview of every claimed hopper. Clicking a hopper
 * there stores it as the remote target, and hitting then opens that target's network menu. Both
 * tests also check when a stored target is refused or cleared, and that shift-right-click unclaims
 * only the holder's own hoppers.
 */
package net.norvolio.improvedhoppers;

import static net.norvolio.improvedhoppers.HopperMenusTest.node;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The remote controller: the network overview and the network menu of its target. */
class RemoteTest extends ServerTestBase {

    @Test
    void remoteBrowsesTheNetworkOpensLinkedContainersAndUnclaims() {
        start();
        // Bob joins without op, so only his own trust decides what Alex may do with Bob's hopper.
        run("join Alex op", "join Bob", "setblock 5 64 0 CHEST", "put 5 64 0 DIRT 3");
        placeImprovedHopper("Alex", 3, 64, 0);
        placeImprovedHopper("Alex", 3, 64, 4);
        placeImprovedHopper("Bob", 10, 64, 0);
        // Bob trusts Alex; Alex links the RAW_IRON filter of 3 64 0 to the chest.
        run("use Bob 10 64 0", "click Bob 15", "click Bob 18", "click Bob 18", "chat Bob Alex view", "wait 1");
        run("use Alex 3 64 0", "click Alex 11", "click Alex 47", "chat Alex raw_iron", "wait 1");
        run("click Alex 0", "click Alex 18", "use Alex 5 64 0", "close Alex");

        run("Alex: /ImprovedHoppers remote");
        run("hold Alex " + hotbarSlotOf("Alex", "Remote Controller"));
        // A hit with no stored target only prints a message.
        assertHas(run("hit Alex"), "No hopper selected.");
        run("use Alex");
        List<String> overview = run("view Alex");
        assertHas(overview, "Network Overview (CHEST, 54 slots)");
        // Alex's own hoppers fill slots 9 and 10, and Bob's trusted hopper appears in a separate
        // block starting at slot 36.
        assertHas(overview, "9: HOPPER x1 name=\"&b3,64,0\"");
        assertHas(overview, "10: HOPPER x1 name=\"&b3,64,4\"");
        assertHas(overview, "36: HOPPER x1 name=\"&b10,64,0\"");
        // Shift-right-click unclaims only one's own hoppers; on a trusted one it selects it.
        run("click Alex 36 shiftright");
        assertNotNull(node(10, 64, 0));
        // The selection is stored on the held item as the remote_target data shown by `inv`.
        assertHas(run("inv Alex"), "remote_target=");

        run("use Alex", "click Alex 9");
        assertHas(run("view Alex"), "&9Improved Hoppers (CHEST, 27 slots)");
        // Clicking an own hopper in the overview opens its hopper menu and stores its coordinates
        // as the target.
        assertHas(run("inv Alex"), ":3,64,0}");
        run("close Alex", "hit Alex");
        List<String> network = run("view Alex");
        // A hit now opens the network menu of the stored target, not the overview.
        assertHas(network, "- &9Hopper: 3,64,0");
        assertHas(network, "9: CHEST x1 name=\"&6Linked Container\"");
        run("click Alex 9");
        // The linked container opens with the three dirt placed at the start.
        assertHas(run("view Alex"), "0: DIRT x3");

        run("close Alex", "hit Alex");
        assertHas(run("click Alex 6"), "Remote target cleared.");
        // Clearing removes the stored data from the item, so the next hit falls back to "No hopper
        // selected.".
        assertFalse(has(run("inv Alex"), "remote_target="));
        assertHas(run("close Alex", "hit Alex"), "No hopper selected.");

        run("use Alex");
        assertHas(run("click Alex 10 shiftright"), "Unclaimed hopper.");
        assertNull(node(3, 64, 4));
        // Unclaiming hands the Improved Hopper item back to its owner.
        assertHas(run("inv Alex"), "name=\"&bImproved Hopper\" data={improvedhoppers:improved_hopper=1");
        // The unclaimed hopper is gone from the overview.
        assertFalse(has(run("view Alex"), "3,64,4"));
    }

    @Test
    void remoteTargetNeedsAClaimedHopperTheHolderStillManages() {
        start();
        run("join Alex", "join Bob", "setblock 12 64 0 HOPPER");
        placeImprovedHopper("Bob", 10, 64, 0);
        run("use Bob 10 64 0", "click Bob 15", "click Bob 18", "click Bob 18", "chat Bob Alex manage", "wait 1");
        run("Alex: /ImprovedHoppers remote");
        run("hold Alex " + hotbarSlotOf("Alex", "Remote Controller"));
        // A plain hopper is not claimed, so it cannot become a target.
        assertHas(run("use Alex 12 64 0"), "That hopper is not claimed.");
        run("use Alex 10 64 0");
        assertHas(run("view Alex"), "- &9Hopper: 10,64,0");
        // A sneaking hit opens the hopper menu of the target instead of its network menu.
        run("close Alex", "sneak Alex on", "hit Alex");
        assertHas(run("view Alex"), "&9Improved Hoppers (CHEST, 27 slots)");
        run("close Alex", "sneak Alex off");

        // Bob makes Alex a viewer: the stored target is refused and dropped.
        run("close Bob", "use Bob 10 64 0", "click Bob 15", "click Bob 18", "click Bob 10", "close Bob");
        assertHas(run("hit Alex"), "You don't have access.");
        assertFalse(has(run("inv Alex"), "remote_target="));
        // No menu opens, so `view` shows the player's own crafting view.
        assertHas(run("view Alex"), "Crafting");
    }
}
