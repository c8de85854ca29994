/*
 * Completes a track-info lookup for one item on an Audio154692 screen. It drops dialog 3, ends the
 * request, copies the item's title and path and the info's artist, album and genre into the
 * screen, and redraws them. It then marks the screen loaded, resets playback and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154692TrackInfoListener implements TrackInfoListener
{
    final AudioItem item;

    Audio154692TrackInfoListener(Audio154692 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio154692.clearTrackState(outer);
        outer.title = item.title;
        // A null trackInfo still completes the load, with artist, album and genre set to empty
        // strings.
        if(trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        // comment is never taken from trackInfo, so it is always blank after this listener runs.
        outer.comment = "";
        outer.path = item.path;
        Audio154692.refreshTrackViews(outer);
        outer.loaded = true;
        // Playback is reset after loaded is set, whereas AudioTrackLoadedTask resets it before.
        Audio154692.resetPlayback(outer);
        outer.showDialog(2);
    }

    final Audio154692 outer;
}
