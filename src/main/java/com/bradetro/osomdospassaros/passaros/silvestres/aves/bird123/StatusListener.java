/*
 * A callback that takes a cache item's source URI and its new CacheStatus; the tests register one
 * through setStatusListener.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.CacheItem.CacheStatus;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String fromURI, CacheStatus status);
}
