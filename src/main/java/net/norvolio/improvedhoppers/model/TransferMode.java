/*
 * Lists the two transfer modes, priority and average.
 */
package net.norvolio.improvedhoppers.model;

public enum TransferMode {
    PRIORITY,
    AVERAGE
}
