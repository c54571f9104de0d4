package net.norvolio.improvedhoppers.nms;

/**
 * NmsAdapter for the 1.8.x line.
 * Inherits every operation from 1.10.
 */
public class NmsAdapter_1_8 extends NmsAdapter_1_10 {

    /**
     * Only the label differs; behavior is inherited unchanged from the 1.10 adapter.
     */
    @Override
    public String describe() {
        return "1.8";
    }
}
