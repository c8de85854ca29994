/*
 * Passes each track result for its bound AudioItem to Audio154719.handleTrackResult and keeps
 * selected error messages on the screen.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154719TrackListener
    implements Callbacks.TrackListener
{

    Audio154719TrackListener(Audio154719 screen, AudioItem audioItem)
    {
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        // handleTrackResult reads audio.errorMessage, so a message stored earlier by onError goes
        // along with this result.
        Audio154719.handleTrackResult(audio, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 overwrite errorMessage. Other codes are dropped, and the last
        // matching message wins.
        if (code == -3 || code == -1)
            audio.errorMessage = message;
    }

    final Audio154719 audio;
    final AudioItem item;
}
