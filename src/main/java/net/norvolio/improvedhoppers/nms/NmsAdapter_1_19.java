package net.norvolio.improvedhoppers.nms;

/**
 * NmsAdapter for the 1.19.x line. In this version the methods are
 * the same as those of the modern adapter.
 */
public class NmsAdapter_1_19 extends NmsAdapter_1_21 {

    /**
     * Overrides only the label; all storage and recipe behavior comes from the 1.21 adapter.
     */
    @Override
    public String describe() {
        return "1.19";
    }
}
