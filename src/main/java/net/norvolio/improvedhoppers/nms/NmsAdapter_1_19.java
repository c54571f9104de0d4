package net.norvolio.improvedhoppers.nms;

/**
 * NmsAdapter per la linea 1.19.x. In questa versione i metodi sono
 * equivalenti a quelli del livello moderno.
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
