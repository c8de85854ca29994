package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio154711Test {
    @Test
    public void artistButtonOpensTheTaggedBioUrlAndIsOffWithoutOne() {
        Audio154711 screen = Robolectric.buildActivity(Audio154711.class).setup().get();
        AudioItem item = new AudioItem("Sabiá", "A thrush", "http://127.0.0.1/sabia.mp3", "song");
        TrackInfo info = new TrackInfo();
        info.url = "http://example.com/bio";
        info.summary = "Its bio";
        Button artist = screen.findViewById(R.id.artist);

        new Audio154711$17(screen, item).onTrackInfo(info);
        artist.performClick();

        assertEquals("Sabiá", artist.getText().toString());
        assertEquals("Its bio", ((TextView) screen.findViewById(R.id.bio)).getText().toString());
        assertEquals(Uri.parse(info.url), shadowOf(screen).getNextStartedActivity().getData());

        new Audio154711$18(screen, item).run();

        assertFalse(artist.isEnabled());
    }
}
