/*
 * Lists the three furnace slots a link can feed: input, fuel and output.
 */
package net.norvolio.improvedhoppers.model;

public enum FurnaceSlot {
    INPUT,
    FUEL,
    OUTPUT
}
