/*
 * Starts single screens against a local server holding one tagged and one untagged file, and
 * checks state that each screen keeps beyond its info dialog: a refreshed title, tapped tracks
 * kept for a grid, the stop control, the list selection and the artist button. start saves the
 * playlist file the screen reads, builds the screen and waits for both rows. tap clicks a row,
 * waits for dialog 2 and dismisses it, so a later showing can be told apart. The last test calls
 * Audio154711's listener and runnable directly and uses no server.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What screens' own members keep: 154691's selection, 154711's artist button, 154717's refresh
 * schedule, 158747's database and grid, 158744's controls. A tagged and an untagged file are
 * served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenMembersTest {
    /**
     * Each test method gets its own instance, so every test has a fresh server and playlist, and
     * the server is stopped in stop.
     */
    private final Host host = new Host();
    private HttpServer server;
    private Playlist playlist;

    @Before
    public void serve() throws Exception {
        server = ScreensTest.serveAudio();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        playlist = new Playlist("served", "Served");
        playlist.items.add(new AudioItem("Tagged bird", "Tagged description", base + "tagged.mp3", "song"));
        playlist.items.add(new AudioItem("Plain bird", "Plain description", base + "plain.mp3", "call"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private <T extends AudioScreen> T start(Class<T> type) throws Exception {
        // Drops the first five characters of the class name, so Audio154717 reads 154717.playlist.
        // The file is written before the activity is built, because the screen loads it during
        // setup.
        new Playlist.Loader(playlist).save(RuntimeEnvironment.getApplication(), type.getSimpleName().substring(5) + ".playlist");
        T screen = Robolectric.buildActivity(type).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Continues only once both served items are listed.
        host.runUntil(() -> list.getCount() == 2);
        return screen;
    }

    private void tap(AudioScreen screen, int position) throws Exception {
        shadowOf((ListView) screen.findViewById(R.id.list)).performItemClick(position);
        host.runUntil(() -> ScreensTest.info(screen) != null);
        // After this, info() returns null again, so the next wait succeeds only on a new showing
        // of dialog 2.
        screen.dismissDialog(2);
    }

    @Test
    public void refreshReadsTheShownTrackInfoAgain() throws Exception {
        Audio154717 screen = start(Audio154717.class);
        tap(screen, 0);
        // Clearing the title shows that the refresh, and not the first tap, sets it back to "tag
        // TIT2".
        screen.trackTitle = null;

        // Advances the main looper by one refresh period. Dialog 2 was dismissed in tap, so the
        // wait below needs the refresh to show it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio154717.REFRESH_MILLIS));
        host.runUntil(() -> ScreensTest.info(screen) != null);

        assertEquals(ScreensTest.TAG.get("TIT2"), screen.trackTitle);
    }

    @Test
    public void databaseKeepsTheShownTracksForTheGrid() throws Exception {
        tap(start(Audio158747.class), 0);

        // A second instance, built after the tap, must read the tapped track back: one grid entry,
        // titled as item 0. The untapped plain item is absent.
        GridView grid = Robolectric.buildActivity(Audio158747.class).setup().get().findViewById(R.id.grid);
        assertEquals(1, grid.getCount());
        assertEquals("Tagged bird", grid.getItemAtPosition(0));
    }

    @Test
    public void controlsAreEnabledOnceTheInfoIsReady() throws Exception {
        Audio158744 screen = start(Audio158744.class);
        // Disabled before any tap. Tapping the untagged item is enough to enable it.
        assertFalse(screen.findViewById(R.id.stop).isEnabled());

        tap(screen, 1);
        assertTrue(screen.findViewById(R.id.stop).isEnabled());
    }

    @Test
    public void theTappedTrackStaysSelectedUntilItsInfoShows() throws Exception {
        Audio154691 screen = start(Audio154691.class);
        ListView list = screen.findViewById(R.id.list);

        shadowOf(list).performItemClick(1);
        // The row is checked right after the click and cleared once its info shows.
        assertEquals(1, list.getCheckedItemPosition());
        host.runUntil(() -> ScreensTest.info(screen) != null);

        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
    }

    @Test
    public void artistButtonOpensTheTaggedBioUrlAndIsOffWithoutOne() {
        Audio154711 screen = Robolectric.buildActivity(Audio154711.class).setup().get();
        AudioItem item = new AudioItem("Sabiá", "A thrush", "http://127.0.0.1/sabia.mp3", "song");
        TrackInfo info = new TrackInfo();
        info.url = "http://example.com/bio";
        info.summary = "Its bio";
        Button artist = screen.findViewById(R.id.artist);

        // Feeds the listener a url and summary directly, so no download happens.
        new Audio154711TrackInfoListener(screen, item).onTrackInfo(info);
        artist.performClick();

        assertEquals("Sabiá", artist.getText().toString());
        assertEquals("Its bio", ((TextView) screen.findViewById(R.id.bio)).getText().toString());
        assertEquals(Uri.parse(info.url), shadowOf(screen).getNextStartedActivity().getData());

        // Running the show runnable for the same item, with no info, leaves the button disabled.
        new Audio154711ShowTrackRunnable(screen, item).run();

        assertFalse(artist.isEnabled());
    }
}
