/*
 * Only groups the TrackListener interface; the private constructor keeps it from being
 * instantiated.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Listeners of a screen's track request.
 */
final class Callbacks {
    private Callbacks() {
    }

    /**
     * A failure comes as onError (-1 download failed, -3 could not start) followed by onResult
     * with the failed result.
     */
    interface TrackListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }
}
