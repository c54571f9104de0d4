package net.norvolio.improvedhoppers.nms;

/**
 * NmsAdapter for the 1.9.x versions. The logic is the same as for
 * 1.10, so the behaviour is reused through a subclass.
 */
public class NmsAdapter_1_9 extends NmsAdapter_1_10 {

    /**
     * Only the label differs; storage and recipe handling come from the 1.10 adapter.
     */
    @Override
    public String describe() {
        return "1.9";
    }
}
