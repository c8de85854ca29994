/*
 * Runnable that puts a loaded AudioItem into an Audio154692 activity: it removes dialog 3, clears
 * track state and playback, copies the item's title and path, blanks the other tags, refreshes the
 * views, marks the track loaded, then shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class AudioTrackLoadedTask implements Runnable
{
    final AudioItem item;

    AudioTrackLoadedTask(Audio154692 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio154692.clearTrackState(outer);
        Audio154692.resetPlayback(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.comment = "";
        outer.path = item.path;
        Audio154692.refreshTrackViews(outer);
        outer.loaded = true;
        outer.showDialog(2);
    }

    final Audio154692 outer;
}
