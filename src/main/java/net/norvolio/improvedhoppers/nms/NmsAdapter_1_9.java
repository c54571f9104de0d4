package net.norvolio.improvedhoppers.nms;

/**
 * NmsAdapter dedicato alle versioni 1.9.x. La logica e' la medesima della
 * 1.10, quindi il comportamento viene riutilizzato via subclass.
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
