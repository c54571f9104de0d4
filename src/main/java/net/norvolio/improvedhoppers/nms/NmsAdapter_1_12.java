package net.norvolio.improvedhoppers.nms;

/**
 * NMS adapter for Minecraft 1.12.x.
 *
 * The 1.12 line shares the same localized-name based storage as 1.13.
 */
public class NmsAdapter_1_12 extends NmsAdapter_1_13 {
    /**
     * Storage and recipe behaviour are inherited unchanged from the 1.13 adapter.
     */
    @Override
    public String describe() {
        return "1.12";
    }
}
