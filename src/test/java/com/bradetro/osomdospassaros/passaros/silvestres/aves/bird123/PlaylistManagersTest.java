/*
 * Runs one set of load, expand, save and cancel tests against every playlist manager class, one
 * parameter row per class. Each row tells how to name that class's actions, broadcasts and extras,
 * and how to reach its static playlist and its stored status, so the tests stay the same for all
 * classes. A test sets the static playlist and starts a new service instance with intents through
 * run. It then checks the collected broadcasts' STATUS extra, the stored PlaylistStatus and the
 * playlist left behind.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Drives each playlist manager as Android drives an IntentService: onStartCommand on the main
 * thread, then onHandleIntent on the service's own worker looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /** One manager: its class, the prefix of its actions and broadcasts, of its extras, and its statics. */
    static final class Manager {
        final Class<? extends IntentService> type;
        /**
         * Actions and broadcasts are named by appending to prefix, as prefix + "action.LOAD".
         * Extra keys are built from extra, as extra + "FILENAME".
         */
        final String prefix;
        final String extra;
        /**
         * readStatus reads the stored PlaylistStatus through a context. setPlaylist and
         * getPlaylist are static method references, so they reach playlist state held by the class
         * itself and not by a service instance.
         */
        final Function<ContextWrapper, PlaylistStatus> readStatus;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;

        Manager(Class<? extends IntentService> type, String prefix, String extra,
                Function<ContextWrapper, PlaylistStatus> readStatus, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.readStatus = readStatus;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }


    /**
     * With the name pattern {0}, each parameterized run is named by Manager.toString, that is, by
     * the manager's simple class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives a class, the prefix its own getter returns, the prefix of its extras (a
        // literal or a constant of the class), and its status reader and playlist setter and
        // getter. The classes differ in these names, and all of them must pass the same tests.
        return rows(
                new Manager(Audio154697_PlaylistManager.class, Audio154697_PlaylistManager.getActionPrefix(),
                        "com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154697_PlaylistManager::readStatus, Audio154697_PlaylistManager::setLoadedPlaylist,
                        Audio154697_PlaylistManager::getLoadedPlaylist),
                new Manager(Audio154686_PlaylistManager.class, Audio154686_PlaylistManager.getPrefix(),
                        "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154686_PlaylistManager::getStatus, Audio154686_PlaylistManager::setCurrentPlaylist,
                        Audio154686_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154689_PlaylistManager.class, Audio154689_PlaylistManager.getActionPrefix(),
                        "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154689_PlaylistManager::readStatus, Audio154689_PlaylistManager::setCurrentPlaylist,
                        Audio154689_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154690_PlaylistManager.class, Audio154690_PlaylistManager.getPrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154690_PlaylistManager::readStatus, Audio154690_PlaylistManager::setCurrentPlaylist,
                        Audio154690_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154691_PlaylistManager.class, Audio154691_PlaylistManager.getActionPrefix(),
                        "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154691_PlaylistManager::readStatus, Audio154691_PlaylistManager::setSharedPlaylist,
                        Audio154691_PlaylistManager::getSharedPlaylist),
                new Manager(Audio154692_PlaylistManager.class, Audio154692_PlaylistManager.getActionPrefix(),
                        "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154692_PlaylistManager::getStatus, Audio154692_PlaylistManager::setCurrentPlaylist,
                        Audio154692_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154698_PlaylistManager.class, Audio154698_PlaylistManager.getPrefix(),
                        "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154698_PlaylistManager::readStatus, Audio154698_PlaylistManager::setCurrentPlaylist,
                        Audio154698_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154699_PlaylistManager.class, Audio154699_PlaylistManager.getActionPrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154699_PlaylistManager::readStatus, Audio154699_PlaylistManager::setCurrentPlaylist,
                        Audio154699_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154700_PlaylistManager.class, Audio154700_PlaylistManager.getActionPrefix(),
                        "com.exampledev.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154700_PlaylistManager::readStatus, Audio154700_PlaylistManager::setCurrentPlaylist,
                        Audio154700_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154701_PlaylistManager.class, Audio154701_PlaylistManager.getActionPrefix(),
                        "com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154701_PlaylistManager::readStatus, Audio154701_PlaylistManager::setCurrentPlaylist,
                        Audio154701_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154702_PlaylistManager.class, Audio154702_PlaylistManager.getPrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154702_PlaylistManager::readStatus, Audio154702_PlaylistManager::setSharedPlaylist,
                        Audio154702_PlaylistManager::getSharedPlaylist),
                new Manager(Audio154703_PlaylistManager.class, Audio154703_PlaylistManager.getActionPrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154703_PlaylistManager::readStatus, Audio154703_PlaylistManager::setCurrentPlaylist,
                        Audio154703_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154704_PlaylistManager.class, Audio154704_PlaylistManager.getPrefix(),
                        "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154704_PlaylistManager::readStatus, Audio154704_PlaylistManager::setCurrentPlaylist,
                        Audio154704_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154706_PlaylistManager.class, Audio154706_PlaylistManager.getPrefix(),
                        "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154706_PlaylistManager::readStatus, Audio154706_PlaylistManager::setCurrentPlaylist,
                        Audio154706_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154707_PlaylistManager.class, Audio154707_PlaylistManager.getActionPrefix(),
                        "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154707_PlaylistManager::readStatus, Audio154707_PlaylistManager::setCurrentPlaylist,
                        Audio154707_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154709_PlaylistManager.class, Audio154709_PlaylistManager.getActionPrefix(),
                        "example.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154709_PlaylistManager::readStatus, Audio154709_PlaylistManager::setCurrentPlaylist,
                        Audio154709_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154710_PlaylistManager.class, Audio154710_PlaylistManager.getActionPrefix(),
                        Audio154710_PlaylistManager.EXTRA_BASE,
                        Audio154710_PlaylistManager::getStatus, Audio154710_PlaylistManager::setCurrentPlaylist,
                        Audio154710_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154711_PlaylistManager.class, Audio154711_PlaylistManager.getActionPrefix(),
                        "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154711_PlaylistManager::readStatus, Audio154711_PlaylistManager::setSharedPlaylist,
                        Audio154711_PlaylistManager::getSharedPlaylist),
                new Manager(Audio154712_PlaylistManager.class, Audio154712_PlaylistManager.getActionPrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154712_PlaylistManager::readStatus, Audio154712_PlaylistManager::setCurrentPlaylist,
                        Audio154712_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154713_PlaylistManager.class, Audio154713_PlaylistManager.getPackagePrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154713_PlaylistManager::readStatus, Audio154713_PlaylistManager::setCurrentPlaylist,
                        Audio154713_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154714_PlaylistManager.class, Audio154714_PlaylistManager.getActionPrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154714_PlaylistManager::readStatus, Audio154714_PlaylistManager::setCurrentPlaylist,
                        Audio154714_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154716_PlaylistManager.class, Audio154716_PlaylistManager.getActionPrefix(),
                        "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154716_PlaylistManager::readStatus, Audio154716_PlaylistManager::setCurrentPlaylist,
                        Audio154716_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154717_PlaylistManager.class, Audio154717_PlaylistManager.getActionPrefix(),
                        "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154717_PlaylistManager::getStatus, Audio154717_PlaylistManager::setCurrentPlaylist,
                        Audio154717_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio154719_PlaylistManager.class, Audio154719_PlaylistManager.getPackagePrefix(),
                        "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio154719_PlaylistManager::getStatus, Audio154719_PlaylistManager::setCurrentPlaylist,
                        Audio154719_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio158740_PlaylistManager.class, Audio158740_PlaylistManager.getActionPrefix(),
                        "com.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio158740_PlaylistManager::readStatus, Audio158740_PlaylistManager::setCurrentPlaylist,
                        Audio158740_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio158744_PlaylistManager.class, Audio158744_PlaylistManager.getActionPrefix(),
                        "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio158744_PlaylistManager::getStatus, Audio158744_PlaylistManager::setCurrentPlaylist,
                        Audio158744_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio158747_PlaylistManager.class, Audio158747_PlaylistManager.getPackagePrefix(),
                        Audio158747_PlaylistManager.EXTRA_PREFIX + "extra.",
                        Audio158747_PlaylistManager::readStatus, Audio158747_PlaylistManager::setCurrentPlaylist,
                        Audio158747_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio158750_PlaylistManager.class, Audio158750_PlaylistManager.getActionPrefix(),
                        "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.",
                        Audio158750_PlaylistManager::readStatus, Audio158750_PlaylistManager::setCurrentPlaylist,
                        Audio158750_PlaylistManager::getCurrentPlaylist)
        );
    }

    /**
     * Wraps each Manager in a one-element array, the row shape the parameterized runner passes to
     * the constructor.
     */
    private static Collection<Object[]> rows(Manager... managers) {
        List<Object[]> rows = new ArrayList<>();
        for (Manager m : managers) rows.add(new Object[] {m});
        return rows;
    }

    private final Manager m;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(Manager manager) {
        m = manager;
    }

    @Before
    public void listen() {
        // Drops any LocalBroadcastManager left from an earlier test, so only the receiver
        // registered here hears this test's broadcasts.
        Host.newProcess();
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        // CATEGORY_DEFAULT is included so that broadcasts carrying that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the manager's static playlist, which would otherwise carry over from an earlier
        // test or an earlier row.
        m.setPlaylist.accept(null);
    }

    private Intent intent(String action) {
        // An explicit intent aimed at the manager class, with the action built from the row's
        // prefix.
        return new Intent(m.prefix + "action." + action, null, context, m.type);
    }

    private String status(Intent broadcast) {
        // Managers report their outcome as a PlaylistStatus name in this extra, so tests compare
        // it with name().
        return broadcast.getStringExtra(m.extra + "STATUS");
    }

    /** Starts a new instance of the manager with these intents, as the system would. */
    private IntentService run(Intent... intents) {
        // Each call makes a new instance with onCreate already run, so nothing is carried over
        // from an earlier run.
        IntentService service = Robolectric.setupService(m.type);
        int startId = 1;
        // Every intent is queued with its own start id before the worker runs. They are then
        // handled in order in a single pass.
        for (Intent intent : intents) service.onStartCommand(intent, 0, startId++);
        // The worker looper is private to IntentService, so it is read by reflection.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // Idling the main looper delivers the local broadcasts that the worker posted there.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(m.prefix + "broadcast." + broadcast)) return broadcasts.get(i);
        }
        return null;
    }

    /**
     * Collects the STATUS of every ERROR broadcast in order, so a test can assert there was
     * exactly one.
     */
    private List<String> errors() {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(m.prefix + "broadcast.ERROR")) statuses.add(status(broadcast));
        }
        return statuses;
    }

    private Intent load(String file, long maxAge) {
        // The file name and maximum age in milliseconds. The tests pass 0 when the file's age
        // should not matter.
        return intent("LOAD").putExtra(m.extra + "FILENAME", file).putExtra(m.extra + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String file, boolean save) {
        // Names the file and the four array resources to expand from; the last extra chooses
        // whether the result is also saved to the file.
        return intent("EXPAND").putExtra(m.extra + "FILENAME", file)
                .putExtra(m.extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(m.extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(m.extra + "SAVE_AFTER_EXPANDING", save);
    }

    private static Playlist playlist(String id) {
        // A playlist with fixed metadata, so a save and load round trip can check category and
        // description.
        Playlist playlist = new Playlist(id, "Birds");
        playlist.author = "author";
        playlist.category = "category";
        playlist.description = "description";
        playlist.version = "2";
        return playlist;
    }

    @Test
    public void expandSavesAndTheFileLoadsBack() {
        // The manager expands the playlist it holds statically, so one is set before run.
        m.setPlaylist.accept(playlist("p1"));
        run(expand("p1.playlist", true));

        // PLAYLIST_EXPANDED carries the id of the expanded playlist in its PLAYLIST_ID extra.
        assertEquals("p1", last("PLAYLIST_EXPANDED").getStringExtra(m.extra + "PLAYLIST_ID"));
        assertNotNull(last("PLAYLIST_SAVED"));
        // Saving after expanding leaves SAVED as the stored status. The application context is a
        // ContextWrapper, so it fits the reader.
        assertEquals(PlaylistStatus.SAVED, m.readStatus.apply((ContextWrapper) context));
        Playlist expanded = m.getPlaylist.get();
        // The expanded playlist has three items, and the second item's title comes from
        // R.array.playlist_titles.
        assertEquals(3, expanded.items.size());
        assertEquals("Bem-te-vi", expanded.items.get(1).title);
        assertEquals("category", expanded.category);

        // Clearing the static playlist makes sure the later assertions see what LOAD read from the
        // file.
        m.setPlaylist.accept(null);
        // A maximum age of 0 loads the file however old it is, and the stored status is FRESH.
        run(load("p1.playlist", 0L));
        assertEquals("p1", last("PLAYLIST_LOADED").getStringExtra(m.extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, m.readStatus.apply((ContextWrapper) context));
        Playlist loaded = m.getPlaylist.get();
        assertEquals(expanded.items.size(), loaded.items.size());
        // The path of an item and the description survive the save and reload.
        assertEquals(expanded.items.get(2).path, loaded.items.get(2).path);
        assertEquals("description", loaded.description);
    }

    @Test
    public void expandWithoutSavingWritesNoFile() {
        m.setPlaylist.accept(playlist("p2"));
        run(expand("p2.playlist", false));

        assertNotNull(last("PLAYLIST_EXPANDED"));
        // Without SAVE_AFTER_EXPANDING there is no PLAYLIST_SAVED broadcast, the status stops at
        // EXPANDED, and no file is written.
        assertNull(last("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.EXPANDED, m.readStatus.apply((ContextWrapper) context));
        assertFalse(new File(context.getFilesDir(), "p2.playlist").exists());
    }

    @Test
    public void missingFileIsNotFound() {
        run(load("missing.playlist", 0L));

        // A missing file is not counted as an error: it gives PLAYLIST_NOT_LOADED with NOT_FOUND
        // and leaves the static playlist null.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), status(last("PLAYLIST_NOT_LOADED")));
        assertNull(m.getPlaylist.get());
    }

    @Test
    public void emptyNameIsAnError() {
        run(load("", 0L));

        // An empty file name gives an ERROR broadcast with ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), status(last("ERROR")));
    }

    @Test
    public void oldFileIsStaleWhenAMaxAgeIsGiven() throws Exception {
        new Playlist.Loader(playlist("old")).save(context, "old.playlist");
        // The file's time is set 60000 ms in the past. With a maximum age of 1000 ms, 60000 >
        // 1000, so the file is STALE and is not loaded.
        assertTrue(new File(context.getFilesDir(), "old.playlist").setLastModified(System.currentTimeMillis() - 60000L));
        run(load("old.playlist", 1000L));

        assertEquals(PlaylistStatus.STALE.name(), status(last("PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void expandWithNoPlaylistIsAnError() {
        // EXPAND with no playlist set gives ERROR_EXPANDING.
        run(expand("none.playlist", true));

        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), status(last("ERROR")));
    }

    @Test
    public void saveWithNoPlaylistIsAnError() {
        // SAVE needs only a file name, but with no playlist set it fails with ERROR_SAVING, both
        // in the broadcast and in the stored status.
        run(intent("SAVE").putExtra(m.extra + "FILENAME", "none.playlist"));

        assertEquals(PlaylistStatus.ERROR_SAVING.name(), status(last("ERROR")));
        assertEquals(PlaylistStatus.ERROR_SAVING, m.readStatus.apply((ContextWrapper) context));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.Loader(playlist("c")).save(context, "c.playlist");
        // CANCEL is queued before the load in the same run, so the load that follows finds itself
        // cancelled and reports CANCELLED_LOADING.
        run(intent("CANCEL"), load("c.playlist", 0L));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), status(last("ERROR")));

        // The expand half needs a playlist set; the earlier broadcasts are cleared so only this
        // half's errors are counted.
        m.setPlaylist.accept(playlist("c"));
        broadcasts.clear();
        run(intent("CANCEL"), expand("c.playlist", false));
        // Exactly one ERROR broadcast, with CANCELLED_EXPANDING, and the stored status matches it.
        assertEquals(Arrays.asList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.readStatus.apply((ContextWrapper) context));
    }
}
