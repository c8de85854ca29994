/*
 * Reads a file's whole contents and lets mp3agic build an ID3v2 tag from them, then copies the
 * tag's values into a new TrackInfo. Several fields are synonyms that share one value, so a reader
 * can use whichever name it knows. Any value the tag lacks stays null. read returns null instead
 * of throwing when the file cannot be read or has no supported tag, so every caller must check for
 * null.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The fields of an audio file's ID3v2 tag, each read from the frame of its meaning.
 */
public class TrackInfo {
    public String title;
    public String name;
    public String heading;
    public String subtitle;
    public String subheading;
    public String artist;
    public String author;
    public String creator;
    public String album;
    public String year;
    public String genre;
    public String license;
    public String source;
    public String url;
    public String link;
    public String summary;
    public String description;
    public String details;

    /**
     * Returns the file's tag, or null when the file has none or cannot be read.
     */
    static TrackInfo read(File file) {
        AbstractID3v2Tag tag;
        try {
            // Any read or parse failure is caught below and turned into a null result, never an
            // exception.
            tag = ID3v2TagFactory.createTag(Files.readAllBytes(file.toPath()));
        } catch (IOException | NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // The chained assignments give both names the same string: title and name both hold the
        // tag's title.
        info.title = info.name = tag.getTitle();
        info.heading = tag.getGrouping();
        // The TIT3 and TEXT frames are taken through the text helper rather than through a getter
        // on the tag.
        info.subtitle = info.subheading = text(tag, "TIT3");
        info.artist = tag.getArtist();
        info.author = text(tag, "TEXT");
        info.creator = tag.getComposer();
        info.album = tag.getAlbum();
        // The year falls back to the TDRC frame's text when getYear gives null, so a tag that has
        // only a TDRC frame still yields a year string.
        info.year = tag.getYear() != null ? tag.getYear() : text(tag, "TDRC");
        info.genre = tag.getGenreDescription();
        info.license = tag.getCopyright();
        info.source = tag.getAudioSourceUrl();
        info.url = tag.getUrl();
        info.link = tag.getAudiofileUrl();
        // summary, description and details all hold the single comment from the tag.
        info.summary = info.description = info.details = tag.getComment();
        return info;
    }

    /**
     * Decodes the first frame stored under the id as text. It returns null when the id is absent,
     * when the frame set is empty, when the decoded text is null, or when the data is invalid. The
     * tag's unsynchronisation flag is passed on so the frame bytes are decoded the way the tag
     * stores them.
     */
    private static String text(AbstractID3v2Tag tag, String id) {
        ID3v2FrameSet frames = tag.getFrameSets().get(id);
        if (frames == null || frames.getFrames().isEmpty()) return null;
        try {
            ID3v2TextFrameData data = new ID3v2TextFrameData(tag.hasUnsynchronisation(), frames.getFrames().get(0).getData());
            return data.getText() != null ? data.getText().toString() : null;
        } catch (InvalidDataException e) {
            return null;
        }
    }
}
