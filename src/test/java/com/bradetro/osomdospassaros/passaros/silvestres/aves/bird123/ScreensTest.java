/*
 * Runs every screen class through the same script: list a three-item playlist, tap a tagged file,
 * tap an untagged file after it, and tap a missing one. serveAudio builds an ID3v2.3 tag from TAG
 * and serves it with 64 bytes after the tag. The plain file is 256 zero bytes, and any other path
 * gets 404. Each parameter row names the fields a screen's info dialog must show. value turns
 * those names into the text expected from the item or the tag. tap waits for dialog 2 or, for the
 * missing file, a toast.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each screen as Android starts it, with its playlist's audio served on 127.0.0.1: the list, a tap
 * on a tagged file, on an untagged one, and on one whose download fails.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /** The tag of the served file: frame id and its value. */
    static final Map<String, String> TAG = new LinkedHashMap<>();

    static {
        // Every frame first gets "tag " plus its id, for example "tag TALB". The puts after the
        // loop replace the values of TCON, WOAS and WOAF and add WXXX, keeping insertion order.
        for (String frame : new String[] {"TIT2", "TIT1", "TIT3", "TPE1", "TEXT", "TCOM", "TALB", "TYER", "TCOP", "WOAS",
                "WOAF", "COMM"}) {
            TAG.put(frame, "tag " + frame);
        }
        TAG.put("TCON", "Blues");
        TAG.put("WXXX", "http://example.com/wxxx");
        TAG.put("WOAS", "http://example.com/woas");
        TAG.put("WOAF", "http://example.com/woaf");
    }

    /**
     * A screen and what its info dialog shows: "title", "description" and "path" stand for the tapped
     * item's own fields, frame ids for the tag's.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the display name used by {0}, the screen class, and its expected fields.
        // A field is "title", "description" or "path" for the item's own values, and a frame id
        // for a tag value.
        return Arrays.asList(new Object[][] {
                {Audio154689.class.getSimpleName(), Audio154689.class, fields("title", "path", "TPE1", "TALB", "TYER")},
                {Audio154690.class.getSimpleName(), Audio154690.class, fields("title", "path", "TPE1", "TALB", "TYER")},
                {Audio154691.class.getSimpleName(), Audio154691.class, fields("title", "path", "TPE1", "TALB", "TCON")},
                {Audio154692.class.getSimpleName(), Audio154692.class, fields("title", "path", "TPE1", "TALB", "TCON")},
                {Audio154697.class.getSimpleName(), Audio154697.class, fields("title", "description", "TPE1", "TALB", "TCON")},
                {Audio154711.class.getSimpleName(), Audio154711.class, fields("title", "TIT2", "COMM", "WXXX")},
                {Audio154712.class.getSimpleName(), Audio154712.class, fields("title", "path", "TPE1", "TALB", "TYER")},
                {Audio154713.class.getSimpleName(), Audio154713.class, fields("title", "description", "TPE1", "TALB", "TYER")},
                {Audio154714.class.getSimpleName(), Audio154714.class, fields("title", "description", "TEXT", "WOAS", "TCOP")},
                {Audio154716.class.getSimpleName(), Audio154716.class, fields("title", "description", "TIT1", "TIT3", "COMM")},
                {Audio154717.class.getSimpleName(), Audio154717.class, fields("path", "TIT2", "TPE1", "TALB")},
                {Audio154719.class.getSimpleName(), Audio154719.class, fields("title", "path", "TPE1", "TALB", "TCON")},
                {Audio158740.class.getSimpleName(), Audio158740.class, fields("title", "description", "TPE1", "TALB", "COMM")},
                {Audio158744.class.getSimpleName(), Audio158744.class, fields("title", "description", "TIT2", "TIT3", "COMM")},
                {Audio158747.class.getSimpleName(), Audio158747.class, fields("title", "path", "TPE1", "TALB", "TYER")},
                {Audio158750.class.getSimpleName(), Audio158750.class, fields("title", "description", "TIT2", "COMM")},
                {Audio154704.class.getSimpleName(), Audio154704.class, fields("title", "description", "TPE1", "TALB", "TYER")},
                {Audio154706.class.getSimpleName(), Audio154706.class, fields("title", "path", "TPE1", "TALB", "TCON")},
                {Audio154707.class.getSimpleName(), Audio154707.class, fields("title", "path", "TPE1", "TALB", "TCON")},
                {Audio154709.class.getSimpleName(), Audio154709.class, fields("title", "path", "TCOM", "TCOP", "WOAF")},
                {Audio154710.class.getSimpleName(), Audio154710.class, fields("title", "path", "TPE1", "TALB", "TYER")},
                {Audio154699.class.getSimpleName(), Audio154699.class, fields("title", "description", "TPE1", "TALB", "COMM")},
                {Audio154700.class.getSimpleName(), Audio154700.class, fields("title", "path", "TALB", "TPE1", "TYER")},
                {Audio154701.class.getSimpleName(), Audio154701.class, fields("title", "description", "TEXT", "WOAS", "TCOP")},
                {Audio154702.class.getSimpleName(), Audio154702.class, fields("title", "description", "TIT2", "TEXT", "WOAS")},
                {Audio154703.class.getSimpleName(), Audio154703.class, fields("title", "path", "TPE1", "TALB", "TYER")},
                {Audio154698.class.getSimpleName(), Audio154698.class, fields("title", "path", "TIT2", "TPE1", "TALB")},
        });
    }

    static List<String> fields(String... fields) {
        return Arrays.asList(fields);
    }

    /**
     * Each row's name is used only for the test label, so the constructor keeps just the class and
     * its fields.
     */
    private final Class<? extends AudioScreen> type;
    private final List<String> shown;
    private final Host host = new Host();
    private HttpServer server;
    private final List<AudioItem> items = new ArrayList<>();

    public ScreensTest(String name, Class<? extends AudioScreen> type, List<String> shown) {
        this.type = type;
        this.shown = shown;
    }

    static byte[] taggedAudio() throws Exception {
        ID3v23Tag tag = new ID3v23Tag();
        // Each setter takes its value from TAG, so the expected text and the served tag cannot
        // drift apart.
        tag.setTitle(TAG.get("TIT2"));
        tag.setGrouping(TAG.get("TIT1"));
        tag.setArtist(TAG.get("TPE1"));
        tag.setComposer(TAG.get("TCOM"));
        tag.setAlbum(TAG.get("TALB"));
        tag.setYear(TAG.get("TYER"));
        tag.setGenreDescription(TAG.get("TCON"));
        tag.setCopyright(TAG.get("TCOP"));
        tag.setAudioSourceUrl(TAG.get("WOAS"));
        tag.setUrl(TAG.get("WXXX"));
        tag.setAudiofileUrl(TAG.get("WOAF"));
        tag.setComment(TAG.get("COMM"));
        // TIT3 and TEXT are built by hand as raw frames and put into the tag's frame map under
        // their ids.
        for (String id : new String[] {"TIT3", "TEXT"}) {
            ID3v2FrameSet frames = new ID3v2FrameSet(id);
            // A text frame: its encoding (0, ISO-8859-1), then the text.
            frames.addFrame(new ID3v2Frame(id, ("\0" + TAG.get(id)).getBytes(StandardCharsets.ISO_8859_1)));
            tag.getFrameSets().put(id, frames);
        }
        // The tag's bytes are copied into an array 64 bytes longer, so the file is the tag
        // followed by 64 zero bytes.
        return Arrays.copyOf(tag.toBytes(), tag.toBytes().length + 64);
    }

    /** Serves /tagged.mp3 and /plain.mp3 (untagged) on 127.0.0.1; anything else is not found. */
    static HttpServer serveAudio() throws Exception {
        byte[] tagged = taggedAudio();
        // Port 0 takes a free port, which callers read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/tagged.mp3") ? tagged
                    : exchange.getRequestURI().getPath().equals("/plain.mp3") ? new byte[256] : null;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 means no response body, which is what the 404 sends. Content-Type is
            // audio/mpeg even then.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            // Closing the body stream ends the exchange, including for the 404.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void serve() throws Exception {
        server = serveAudio();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist playlist = new Playlist("served", "Served");
        items.add(new AudioItem("Tagged bird", "Tagged description", base + "tagged.mp3", "song"));
        items.add(new AudioItem("Plain bird", "Plain description", base + "plain.mp3", "call"));
        // The third item's path is not served, so its download fails. failedDownloadToasts taps
        // position 2 to get this item.
        items.add(new AudioItem("Missing bird", "Missing description", base + "missing.mp3", "song"));
        playlist.items.addAll(items);
        // Audio154689 gives 154689.playlist, the same naming ScreenMembersTest uses with
        // substring(5).
        String number = type.getSimpleName().substring("Audio".length());
        new Playlist.Loader(playlist).save(RuntimeEnvironment.getApplication(), number + ".playlist");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private AudioScreen start() throws Exception {
        AudioScreen screen = Robolectric.buildActivity(type).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Waits until all three items are listed.
        host.runUntil(() -> list.getCount() == items.size());
        return screen;
    }

    /** Taps the item and returns what the screen shows at the end: dialog 2's text, or its message. */
    private String tap(AudioScreen screen, int position) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        // Position 2 is the missing file, which shows no dialog, so the wait is for a toast
        // instead.
        host.runUntil(() -> position == 2 ? ShadowToast.getLatestToast() != null : info(screen) != null);
        return position == 2 ? ((TextView) screen.findViewById(R.id.message)).getText().toString() : info(screen);
    }

    /** The text of dialog 2, the info dialog, while it shows. */
    static String info(AudioScreen screen) {
        // Returns null while dialog 2 is absent or dismissed, which lets callers wait for a new
        // showing.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        return dialog != null && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    private String value(String field, AudioItem item) {
        switch (field) {
            case "title": return item.title;
            case "description": return item.description;
            case "path": return item.path;
            // Any other name is a frame id and maps to its TAG value, whichever item is passed.
            default: return TAG.get(field);
        }
    }

    @Test
    public void listsItsPlaylist() throws Exception {
        ListView list = start().findViewById(R.id.list);

        // The rows list the items' titles in playlist order.
        assertEquals("Plain bird", list.getItemAtPosition(1));
    }

    @Test
    public void taggedFileShowsTheTagAndTheItem() throws Exception {
        String info = tap(start(), 0);

        for (String field : shown) assertTrue(field + " in " + info, info.contains(value(field, items.get(0))));
        // The fetched file plays once its info shows, after any reset of the player by the screen.
        Intent played = host.lastIntent.get(AudioService.class);
        assertEquals(AudioService.ACTION_PLAY, played.getAction());
        // The path extra must name a file that exists.
        assertTrue(new File(played.getStringExtra(AudioService.EXTRA_PATH)).isFile());
    }

    @Test
    public void untaggedFileTappedNextShowsOnlyTheItem() throws Exception {
        AudioScreen screen = start();
        tap(screen, 0);
        // The tagged file's dialog is dismissed first, so info() waits for the plain file's
        // dialog.
        shadowOf(screen).getDialogById(2).dismiss();
        String info = tap(screen, 1);

        for (String field : shown) {
            // Tag values left over from the tagged track would fail here. For Audio154711, "Plain
            // bird" must appear, but "tag TIT2", "tag COMM" and the WXXX URL must not.
            if (TAG.containsKey(field)) assertFalse(field + " in " + info, info.contains(value(field, items.get(1))));
            else assertTrue(field + " in " + info, info.contains(value(field, items.get(1))));
        }
    }

    @Test
    public void failedDownloadToasts() throws Exception {
        String message = tap(start(), 2);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // The message view must also show some text, besides the toast.
        assertFalse(message.isEmpty());
    }
}
