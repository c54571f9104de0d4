// Stand-in for BentoBox's world.bentobox.bentobox.database.objects.Island (not the real API): only
// what ImprovedHoppers calls (getUniqueId, a String as in BentoBox).
package world.bentobox.bentobox.database.objects;

public class Island {
    private final String uniqueId;

    public Island(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
