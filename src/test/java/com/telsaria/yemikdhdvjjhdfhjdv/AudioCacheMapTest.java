/*
 * Tests AudioCacheMap under Robolectric: a round trip through a file in app storage, a merge of
 * two maps, and the calls made to the status listener.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache file's save, load and merge.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadReadsWhatSaveWroteAndQueuesACutOffDownload() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("http://a", CacheItem.CacheStatus.DOWNLOADED);
        map.setPersisted("http://a", true);
        map.setPath("http://a", "/cache/a.wav");
        map.setResumePosition("http://a", 1500);
        map.setStatus("http://b", CacheItem.CacheStatus.DOWNLOADING);
        // Saved under the app context, so the load below reads the same file back.
        map.save(context, "test_cache.dat");

        AudioCacheMap loaded = AudioCacheMap.load(context, "test_cache.dat");
        assertTrue(loaded.isCached("http://a"));
        assertEquals("/cache/a.wav", loaded.getPath("http://a"));
        assertEquals(1500, loaded.getItem("http://a").resumePosition);
        // The entry saved mid-download comes back queued, so its download starts again after a
        // reload.
        assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("http://b"));
        assertFalse(loaded.isTracked("http://c"));
        // An unknown id is not tracked, yet getItem still returns an entry, with status NONE,
        // rather than null.
        assertEquals(CacheItem.CacheStatus.NONE, loaded.getItem("http://c").status);
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesAndDeletesAReplacedDownload() throws Exception {
        // A real file, so the test can see the merge delete it.
        File old = File.createTempFile("old", ".wav");
        AudioCacheMap into = new AudioCacheMap(null);
        into.setPersisted("http://a", true);
        into.setPath("http://a", old.getPath());
        into.setStatus("http://kept", CacheItem.CacheStatus.DOWNLOADED);
        final List<String> deleted = new ArrayList<>();
        // Records each deletion as its id, path and success flag.
        into.deleteListener = (id, path, ok) -> deleted.add(id + " " + path + " " + ok);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPersisted("http://a", true);
        other.setPath("http://a", "/cache/new.wav");
        into.merge(other);

        assertEquals("/cache/new.wav", into.getPath("http://a"));
        assertTrue(into.isTracked("http://kept"));
        assertFalse(old.exists());
        // The replaced download is deleted exactly once and reported as a success.
        assertEquals(List.of("http://a " + old.getPath() + " true"), deleted);
    }

    @Test
    public void onlyAChangedStatusIsReported() {
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> changes = new ArrayList<>();
        map.statusListener = (id, status) -> changes.add(id + " " + status);
        map.setStatus("http://a", CacheItem.CacheStatus.PLAYING);
        // Setting the same status again reports nothing; only the change to PAUSED makes a second
        // call.
        map.setStatus("http://a", CacheItem.CacheStatus.PLAYING);
        map.setStatus("http://a", CacheItem.CacheStatus.PAUSED);
        assertEquals(List.of("http://a PLAYING", "http://a PAUSED"), changes);
    }
}
