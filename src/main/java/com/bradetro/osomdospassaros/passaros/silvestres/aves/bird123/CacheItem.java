/*
 * Mutable record of one cache entry. A new item has an empty path and source, zero size and
 * progress, status READY and cached false; empty returns exactly that.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * One entry of an audio cache: the local file of a URI and how far its download has come.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String source = "";
    public int size;
    public int progress;
    public CacheStatus status = CacheStatus.READY;
    /** Set while the item's file is in the cache. */
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
