/*
 * Tests AudioCacheMap without the service. Past its capacity the map drops its oldest item,
 * deletes that item's file and reports the deletion. mergeFrom takes in the other map's entries
 * over its own and still keeps the capacity. The status callback hears only real changes of
 * status.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void overCapacityTheOldestIsDroppedAndItsFileDeleted() throws Exception {
        File file = new File(context.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        List<String> deletes = new ArrayList<>();
        // The capacity is 2, and the delete callback records uri, path and success. Adding a, b
        // and c in that order is therefore one item too many, and a is the oldest.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deletes.add(uri + " " + path + " " + success));
        map.setItemPath("a", file.getPath());
        map.setItemCached("a", true);
        map.setItemPath("b", "/b.mp3");
        map.setItemPath("c", "/c.mp3");
        // settle idles the main looper and drains the AsyncTask serial executor, so any deletion
        // work queued on either has finished before the asserts run.
        new Host().settle();

        assertEquals(Arrays.asList("a " + file.getPath() + " true"), deletes);
        assertFalse(file.exists());
        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
    }

    @Test
    public void mergeAddsTheOtherItemsOverTheseAndKeepsTheCapacity() {
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setItemPath("a", "/a1");
        map.setItemPath("b", "/b1");
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setItemPath("b", "/b2");
        other.setItemPath("c", "/c2");
        other.setItemPath("d", "/d2");
        // The merge leaves a, b, c and d, one over the capacity of 3. a is the oldest, so a is
        // dropped, and b takes other's path /b2.
        map.mergeFrom(other);

        assertFalse(map.hasItem("a"));
        assertEquals("/b2", map.getItemPath("b"));
        assertEquals("/d2", map.getItemPath("d"));
    }

    @Test
    public void onlyAChangeOfStatusGoesToTheCallback() {
        AudioCacheMap map = new AudioCacheMap(3, null);
        List<String> changes = new ArrayList<>();
        map.statusCallback = (uri, status) -> changes.add(uri + " " + status);
        map.setItemStatus("a", CacheStatus.QUEUED);
        // Setting the same QUEUED status a second time makes no callback. The progress update that
        // moves the item to DOWNLOADING makes the second callback.
        map.setItemStatus("a", CacheStatus.QUEUED);
        map.setItemProgress("a", 10, CacheStatus.DOWNLOADING);

        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), changes);
    }
}
