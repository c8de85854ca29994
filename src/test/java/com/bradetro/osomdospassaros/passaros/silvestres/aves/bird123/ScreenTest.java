/*
 * Loads Audio154697's playlist twice. The first start lists three items and writes 154697.playlist
 * to the app's files directory. The second start happens after the file's modification time is set
 * to 1000 ms and the loaded playlist is cleared, and it must still report FRESH.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    static ListView list(AudioScreen screen) {
        return screen.findViewById(R.id.list);
    }

    @Test
    public void listsTheExpandedPlaylistFirstAndTheSavedFileNext() throws Exception {
        AudioScreen first = Robolectric.buildActivity(Audio154697.class).setup().get();
        host.runUntil(() -> list(first).getCount() == 3);
        // Row 1 is Bem-te-vi, so the expanded playlist is listed before the saved file's items.
        assertEquals("Bem-te-vi", list(first).getItemAtPosition(1));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "154697.playlist");
        assertTrue(saved.exists());

        assertTrue(saved.setLastModified(1000L));
        // Clearing the loaded playlist makes the next start read the file again, instead of
        // reusing what is in memory.
        Audio154697_PlaylistManager.setLoadedPlaylist(null);
        AudioScreen next = Robolectric.buildActivity(Audio154697.class).setup().get();
        host.runUntil(() -> list(next).getCount() == 3);
        assertEquals(PlaylistStatus.FRESH, Audio154697_PlaylistManager.readStatus(next));
    }
}
