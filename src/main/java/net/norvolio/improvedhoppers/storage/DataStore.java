/*
 * Declares a storage contract: loadAll returns hopper nodes keyed by location, and saveAll writes
 * a collection of them.
 */
package net.norvolio.improvedhoppers.storage;

import java.util.Collection;
import java.util.Map;

import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;

public interface DataStore {
    Map<LocationKey, HopperNode> loadAll();
    void saveAll(Collection<HopperNode> hoppers);
}
