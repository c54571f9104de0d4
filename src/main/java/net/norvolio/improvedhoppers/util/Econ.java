/*
 * Holds the Vault Economy that init sets, rejecting null. get throws until init has run, so the
 * Optional it returns is always present.
 */
package net.norvolio.improvedhoppers.util;

import java.util.Objects;
import java.util.Optional;

import net.milkbowl.vault.economy.Economy;

public class Econ {
    private static Economy econ;

    private Econ() {}

    public static void init(Economy e) {
        econ = Objects.requireNonNull(e, "economy");
    }

    public static Optional<Economy> get() {
        if (econ == null) {
            throw new IllegalStateException("Economy has not been initialized");
        }
        return Optional.of(econ);
    }
}
