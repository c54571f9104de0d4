// Stand-in for BentoBox's world.bentobox.bentobox.BentoBox (not the real API): only what
// ImprovedHoppers calls (getInstance, getIWM, getIslands).
package world.bentobox.bentobox;

import org.bukkit.Bukkit;

import world.bentobox.bentobox.managers.IslandWorldManager;
import world.bentobox.bentobox.managers.IslandsManager;

public class BentoBox {
    private static final BentoBox INSTANCE = new BentoBox();

    private final IslandWorldManager iwm = new IslandWorldManager();
    private final IslandsManager islands = new IslandsManager(iwm);

    private BentoBox() {
    }

    /** The BentoBox plug-in, or null while the stand-in server does not list it (`--with BentoBox`). */
    public static BentoBox getInstance() {
        return Bukkit.getPluginManager().isPluginEnabled("BentoBox") ? INSTANCE : null;
    }

    public IslandWorldManager getIWM() {
        return iwm;
    }

    public IslandsManager getIslands() {
        return islands;
    }
}
