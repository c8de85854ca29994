/*
 * A callback that is handed the TrackInfo for a track.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
