/*
 * Writes tagged audio bytes from ScreensTest into a temporary file and checks that TrackInfo.read
 * fills each field from its ID3 frame, using ScreensTest.TAG as the expected value per frame id.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.ScreensTest.TAG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class TrackInfoTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEachFieldFromTheFrameOfItsMeaning() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), ScreensTest.taggedAudio());

        TrackInfo info = TrackInfo.read(file);

        List<String> read = Arrays.asList(info.title, info.name, info.heading, info.subtitle, info.subheading, info.artist,
                info.author, info.creator, info.album, info.year, info.genre, info.license, info.source, info.url,
                info.link, info.summary, info.description, info.details);
        // Parallel to read: index i pairs a field with its frame, so title and name both come from
        // TIT2 and summary, description and details all come from COMM.
        List<String> frames = Arrays.asList("TIT2", "TIT2", "TIT1", "TIT3", "TIT3", "TPE1", "TEXT", "TCOM", "TALB", "TYER",
                "TCON", "TCOP", "WOAS", "WXXX", "WOAF", "COMM", "COMM", "COMM");
        // The frame id doubles as the failure message, naming which frame a wrong field was taken
        // from.
        for (int i = 0; i < frames.size(); i++) assertEquals(frames.get(i), TAG.get(frames.get(i)), read.get(i));
    }

    @Test
    public void aFileWithoutATagHasNoInfo() throws Exception {
        File file = folder.newFile();
        // 256 zero bytes hold no tag, and read must return null rather than an empty TrackInfo.
        Files.write(file.toPath(), new byte[256]);

        assertNull(TrackInfo.read(file));
    }
}
