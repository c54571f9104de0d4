/*
 * Lists the three kinds of link: storage, fuel and void.
 */
package net.norvolio.improvedhoppers.model;

public enum LinkType {
    STORAGE,
    FUEL,
    VOID
}
