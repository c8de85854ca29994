/*
 * A value that pairs an item's path and file with whether fetching it succeeded; all three fields
 * are final and set only in the constructor.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import java.io.File;

/**
 * The outcome of fetching one item's audio through AudioCacheService.
 */
final class TrackResult {
    final String path;
    final File file;
    final boolean success;

    TrackResult(String path, File file, boolean success) {
        this.path = path;
        this.file = file;
        this.success = success;
    }
}
