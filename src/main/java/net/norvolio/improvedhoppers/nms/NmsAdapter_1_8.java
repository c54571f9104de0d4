package net.norvolio.improvedhoppers.nms;

/**
 * NmsAdapter compatibile con la linea 1.8.x.
 * Eredita tutte le operazioni dalla 1.10.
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
