/*
 * An AudioScreen for Audio158747_PlaylistManager that also keeps an append-only record of shown
 * tracks and lists their titles in a GridView. onCreate binds an ArrayAdapter to the grid and
 * fills it from the database file. addToDatabase appends the current info fields as one JSON line
 * and then shows them, and reloadGrid rereads the whole file. Audio158747ShowTrackRunnable sets
 * the info fields before it calls addToDatabase, so whatever they hold at that moment is what gets
 * saved.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Audio158747 extends AudioScreen {
    /** The database of the tracks shown: one JSON object a line, in the app's files directory. */
    static final String DATABASE = "158747.tracks";

    /**
     * Read each time a result arrives and passed to showTrackResult as its error text.
     */
    String errorMessage;
    String trackTitle;
    String artist;
    String album;
    String year;
    String comment;
    String trackUrl;
    /**
     * Set true only after the record is written and the dialog is about to open.
     */
    boolean trackReady;
    /**
     * Created in onCreate, so reloadGrid must not run before onCreate has done so.
     */
    private ArrayAdapter<String> grid;

    @Override
    int layoutId() {
        return R.layout.audio_158747;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // simple_list_item_1 shows each title as a single text cell.
        grid = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((GridView) findViewById(R.id.grid)).setAdapter(grid);
        // Titles saved in earlier sessions appear as soon as the screen opens.
        reloadGrid();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158747_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio158747_PlaylistManager.getPackagePrefix();
    }

    @Override
    String extraPrefix() {
        // The extras prefix is EXTRA_PREFIX followed by "extra.".
        return Audio158747_PlaylistManager.EXTRA_PREFIX + "extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio158747_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158747_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    void onResult(AudioItem item, TrackResult result) {
        // The same item goes to the info callback and the show runnable. The toast runnable needs
        // only the screen.
        showTrackResult(result, errorMessage, new TrackInfoCallback(this, item), new Audio158747ShowTrackRunnable(this, item),
                new ToastErrorRunnable(this));
    }

    void clearTrackInfo() {
        endTrackRequest();
    }

    /** Adds the shown track to the database and shows its fields in the info dialog. */
    void addToDatabase() {
        // The true flag opens the file in append mode, so each call adds a line and keeps older
        // records. try-with-resources closes the writer even when write throws.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), DATABASE), true),
                StandardCharsets.UTF_8)) {
            // JSONObject.toString escapes line breaks inside values, so each record stays on one
            // line, which reloadGrid relies on. A null field is left out, so a null year gives a
            // record with no year key.
            out.write(new JSONObject().put("title", trackTitle).put("artist", artist).put("album", album)
                    .put("year", year).put("comment", comment).put("url", trackUrl) + "\n");
        } catch (IOException | JSONException e) {
            // A failed write is only logged, and the info below is shown anyway.
            e.printStackTrace();
        }
        showInfo(trackTitle, artist, album, year, comment, trackUrl);
    }

    /** Fills the grid with the titles of the tracks in the database. */
    void reloadGrid() {
        // Clearing first makes each reload replace the list instead of adding to it.
        grid.clear();
        File database = new File(getFilesDir(), DATABASE);
        // With no file yet, the grid stays empty.
        if (!database.exists()) return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(database),
                StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // optString gives a blank title for a record that lacks one, so that record shows
                // as an empty cell.
                grid.add(new JSONObject(line).optString("title"));
            }
        } catch (IOException | JSONException e) {
            // A malformed line stops the read, and titles read before it stay in the grid.
            e.printStackTrace();
        }
    }
}
