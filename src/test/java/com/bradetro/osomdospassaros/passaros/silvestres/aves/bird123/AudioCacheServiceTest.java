/*
 * Runs AudioCacheService from start to finish against a local HttpServer. The server's handler
 * records each request's path and Accept header and streams a fixed 20000-byte body. Every local
 * broadcast the service sends is collected in order. Each test drives the service through Host,
 * either with startService intents or with the AudioCacheApi got from onBind. It then calls
 * settle, so the service's worker, its AsyncTasks and any follow-up starts have all finished
 * before the asserts. After each test the services are destroyed, the receiver is unregistered,
 * any held slow reply is released and the server is stopped.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as its clients use it, through intents and its bound API, with the services it
 * starts run by Host and the audio served over HTTP on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the service's action, broadcast and extra names, as in P +
     * "AudioCache.broadcast.DOWNLOADED" or P + "extra.FROM_URI".
     */
    private static final String P = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.";
    /**
     * The body of every reply. start fills it with the low byte of each index, so a cached copy
     * can be compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single Host per test, so the intents the test starts and the api() calls reach the same
     * service instance.
     */
    private final Host services = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * These are synchronized lists because the server's handler threads add to them while the test
     * thread reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    /**
     * slowStarted opens once /slow.mp3 has sent its first 100 bytes. slowRelease lets that reply
     * go on, and the handler waits at most five seconds for it.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // "/slow.mp3" sends a little and waits for the test; "*.html" is a web page.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full 20000 bytes, so the first 100 bytes of the
            // slow reply are only part of what was promised.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 100);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    slowStarted.countDown();
                    // The wait is bounded, and stop also counts the latch down, so the handler
                    // thread ends even when a test never releases it.
                    slowRelease.await(5, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 100, AUDIO.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A cached pool gives each request its own thread, so a blocked slow reply does not hold
        // up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        // Registers every broadcast the tests look for. CATEGORY_DEFAULT is added because a filter
        // matches only when it holds every category the intent carries.
        for (String name : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "DELETED", "LOADED", "SAVED")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // Services are destroyed before the receiver goes. The slow reply is released before the
        // server stops with no delay, so no handler thread is left waiting.
        services.destroyAll();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Builds the request URL from the server's bound host and port plus the given name.
     */
    private String url(String name) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi api() {
        AudioCacheService service = services.get(AudioCacheService.class);
        return ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    /**
     * Returns the newest broadcast with that action, or null if none was sent, so after several
     * downloads it is the latest one that is checked.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) return broadcasts.get(i);
        }
        return null;
    }

    /**
     * Asks the bound API to download, asserts that the request was accepted, and settles, so the
     * fetch and its broadcasts are done when this returns.
     */
    private String download(String name) throws Exception {
        String uri = url(name);
        assertTrue(api().download(uri));
        services.settle();
        return uri;
    }

    @Test
    public void downloadStartedFromAnActivityLandsInTheCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uri = url("bird.mp3");
        // An Activity starts the service here, not the API. Host.deliver takes the intent from the
        // application's list of started services and passes it to the same single instance.
        activity.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, activity, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        services.settle();

        assertEquals(uri, last("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        AudioCacheApi api = api();
        assertTrue(api.isItemCached(uri));
        assertEquals(path, api.getItemPath(uri));
        assertEquals(CacheStatus.DOWNLOADED, api.getItem(uri).status);
        // Once the download is done, the service has left the foreground.
        assertTrue(shadowOf(services.get(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void cachedFileAnswersAlreadyInCache() throws Exception {
        String uri = download("bird.mp3");
        String path = api().getItemPath(uri);
        // The second download still returns true. The single request recorded shows that the
        // cached file was reused and not fetched again.
        assertTrue(api().download(uri));
        services.settle();

        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, requests.size());
        // No download started, so the service does not stay in the foreground.
        assertTrue(shadowOf(services.get(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void offlineRefusesADownload() throws Exception {
        // With no active network, download returns false at once; no request reaches the server
        // and no item is added.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = url("bird.mp3");
        assertFalse(api().download(uri));
        services.settle();

        assertTrue(requests.isEmpty());
        assertFalse(api().hasItem(uri));
    }

    @Test
    public void htmlReplyIsRefusedAsAnError() throws Exception {
        String uri = download("page.html");

        // An HTML content type is refused: the ERROR broadcast's FILE extra names text/html, the
        // item ends in ERROR, and no file is left at its path.
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, api().getItem(uri).status);
        assertFalse(new File(api().getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        AudioCacheApi api = api();
        String running = url("slow.mp3");
        String queued = url("bird.mp3");
        // slow.mp3 goes first. The test expects one fetch at a time, so bird.mp3 waits behind it
        // and is never requested.
        api.download(running);
        api.download(queued);
        // deliver passes the started intents on without waiting for background work, so the slow
        // reply can stay blocked while the test goes on.
        services.deliver();
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Both cancels go in while /slow.mp3 is still held: first the queued item, then the
        // running one.
        api.cancelDownload(queued);
        api.cancelDownload(running);
        services.deliver();
        // The slow reply is released only after the cancels have been delivered, so the running
        // download is cut off partway through.
        slowRelease.countDown();
        services.settle();

        assertEquals(CacheStatus.CANCELLED, api.getItem(running).status);
        assertEquals(CacheStatus.CANCELLED, api.getItem(queued).status);
        assertEquals(Arrays.asList("/slow.mp3"), requests);
        // The cancelled download's partial file has been removed.
        assertFalse(new File(api.getItemPath(running)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("bird.mp3");
        String path = api().getItemPath(uri);
        assertTrue(api().deleteItem(uri));
        services.settle();

        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api().isItemCached(uri));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // A named cache is selected first, so that SAVE_CACHE writes saved.cache and the SAVED
        // broadcast names that file.
        api().selectCache("saved.cache");
        services.settle();
        String uri = download("bird.mp3");
        String path = api().getItemPath(uri);
        context.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class));
        services.settle();
        assertEquals("saved.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroying the service means the next api() builds a new instance, which must read the
        // download back from saved.cache.
        services.destroy(AudioCacheService.class);
        services.settle();
        AudioCacheService.registerCache("saved.cache", null); // as in a new process
        api().selectCache("saved.cache");
        services.settle();

        assertEquals("saved.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(api().isItemCached(uri));
        assertEquals(path, api().getItemPath(uri));
        assertEquals(CacheStatus.DOWNLOADED, api().getItem(uri).status);
    }

    @Test
    public void boundListenerHearsEachStatusChange() throws Exception {
        List<String> heard = new ArrayList<>();
        // The listener is set through the bound API before the download. The last status it hears
        // must be DOWNLOADED.
        api().setStatusListener((uri, status) -> heard.add(uri + " " + status));
        String uri = download("bird.mp3");

        assertEquals(uri + " " + CacheStatus.DOWNLOADED, heard.get(heard.size() - 1));
    }

    @Test
    public void firstSelectionKeepsWhatWasDownloadedBefore() throws Exception {
        // A cache file written directly with one item that this service never downloaded.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setItemCached("http://birds/saved.mp3", true);
        saved.write(context.getFileStreamPath("runs.cache"));
        // Downloads before any cache is selected, and then selects runs.cache. The result must
        // hold both the file's item and the earlier download.
        String uri = download("bird.mp3");
        AudioCacheApi api = api();
        api.selectCache("runs.cache");
        services.settle();

        assertEquals("runs.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(api.hasItem("http://birds/saved.mp3"));
        assertTrue(api.isItemCached(uri));
        // Downloading the earlier item again sends no new request, so the entry kept through the
        // selection still counts as cached.
        api.download(uri);
        services.settle();
        assertEquals(1, requests.size());
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        // Builds old.cache with one item already marked as cached.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPath("http://birds/old.mp3", "/old.mp3");
        other.setItemCached("http://birds/old.mp3", true);
        File file = context.getFileStreamPath("old.cache");
        other.write(file);
        AudioCacheApi api = api();
        api.selectCache("current.cache");
        services.settle();
        // Marks an item cached without downloading it, so current.cache has its own entry that the
        // merge must keep.
        api.setItemCached("http://birds/new.mp3", true);
        // The merge reads old.cache into the current cache and deletes that file afterwards. The
        // LOADED broadcast names old.cache.
        api.mergeAndDelete("old.cache");
        services.settle();

        assertEquals("old.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(api.isItemCached("http://birds/old.mp3"));
        assertTrue(api.isItemCached("http://birds/new.mp3"));
        assertFalse(file.exists());
    }

    @Test
    public void downloadForAnEarlierCacheIsRecordedInItsFile() throws Exception {
        AudioCacheApi api = api();
        api.selectCache("first.cache");
        services.settle();
        String uri = url("bird.mp3");
        // The download is started while first.cache is selected, and the selection changes before
        // settle lets the fetch run.
        api.download(uri);
        api.selectCache("second.cache");
        services.settle();

        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The finished download is written into first.cache, the cache it started under. It is not
        // in the cache now selected.
        assertTrue(AudioCacheMap.read(context.getFileStreamPath("first.cache")).isItemCached(uri));
        assertFalse(api.hasItem(uri));
    }
}
