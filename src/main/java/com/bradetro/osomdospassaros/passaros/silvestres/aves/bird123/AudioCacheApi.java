/*
 * Cache operations keyed by source URI: choosing or merging a cache file, starting and cancelling
 * downloads, and reading or writing each item's path, size, progress, status and cached flag.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.PendingIntent;

import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.CacheItem.CacheStatus;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
    void selectCache(String localFileName);

    void mergeAndDelete(String localFileName);

    String getCurrentPath();

    boolean download(String fromURI);

    /**
     * Only downloadItem takes the overwrite flag, the autoplay flag and the PendingIntent.
     * download takes just the URI.
     */
    boolean downloadItem(String fromURI, boolean overwriteCache, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromURI);

    boolean deleteItem(String fromURI);

    CacheItem getItem(String key);

    boolean hasItem(String fromURI);

    boolean isItemCached(String fromURI);

    String getItemPath(String fromURI);

    String getItemSource(String fromURI);

    void setItemSize(String fromURI, int size);

    void setItemProgress(String fromURI, int progress, CacheStatus status);

    void setItemStatus(String fromURI, CacheStatus status);

    void setItemCached(String fromURI, boolean cached);

    /** Tells the listener of each status change of the current cache's items; null stops it. */
    void setStatusListener(StatusListener listener);
}
