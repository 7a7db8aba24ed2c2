/*
 * Drives the radio page Audio455209 and the podcast page Audio455245 through the cache actions in
 * a track's menu, against a local HTTP server on port 8765. It then checks the cache map, the
 * cache files, the row texts and the player. Expected row texts join the title, the description
 * and, when shown, the status with '|'.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache from the radio page's track menu: downloads, their marks, and resume positions.
 */
public class CacheTest extends PageTest {
    /**
     * The radio page's first track as the local server serves it; this is also its key in the
     * cache map.
     */
    private static final String MORNING = "http://localhost:8765/files/morning.wav";
    /**
     * Menu item ids passed to select, each picking one action from a track's menu.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY_DOWNLOADED = 15,
            PLAY_FROM_BEGINNING = 18, DELETE = 19;

    private Activity open() throws Exception {
        startServer();
        return host.launch(Audio455209.class).get();
    }

    private void select(Activity page, int group, int track) {
        TrackInfoTest.select(page, group, track);
        // Waiting until idle lets the chosen action's background work, such as a download, finish
        // before the test looks.
        host.runUntilIdle();
    }

    private static byte[] served(String name) throws Exception {
        // The bytes the local server sends for a file, for comparison with what the cache wrote.
        return Files.readAllBytes(new File("stubs/content/files/" + name).toPath());
    }

    /** What a long press on a track offers. */
    private List<String> menu(Activity page, int track) {
        // Reset so that the latest dialog is the one this long press opens.
        ShadowDialog.reset();
        row(page, track).performLongClick();
        host.runUntilIdle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        // Dismissed so that the next call starts with no dialog open.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    @Test
    public void aTracksMenuOffersWhatItsCacheAndPlayStateAllow() throws Exception {
        Activity page = open();
        List<String> always = List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share");
        // The first five entries are the same for every track; only the rest depend on cache and
        // play state.
        assertEquals(always, menu(page, 2).subList(0, 5));
        assertEquals(List.of("Play"), menu(page, 2).subList(5, 6));
        assertEquals(List.of("Download and play", "Download", "Play"), menu(page, 0).subList(5, 8));
        select(page, DOWNLOAD, 0);
        // Once the track is downloaded, the download entries give way to playing and deleting the
        // cached file.
        assertEquals(List.of("Play downloaded", "Delete download"), menu(page, 0).subList(5, 7));
        tapRow(page, 0);
        assertEquals(List.of("Play downloaded", "Delete download", "Play from the beginning", "Pause", "Stop"),
                menu(page, 0).subList(5, 10));
    }

    @Test
    public void aDownloadThatNeedNotOrCannotRunLeavesNoNotificationBehind() throws Exception {
        Activity page = open();
        select(page, DOWNLOAD, 0);
        // Downloading a track that is already cached must leave no download notification.
        select(page, DOWNLOAD, 0);
        NotificationManager notifications = cache().getSystemService(NotificationManager.class);
        assertNull("already downloaded", shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // With storage unmounted the download cannot run, and again no notification may remain.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(page, DOWNLOAD, 1);
        assertNull("no storage", shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadIsQueuedThenDownloadedIntoTheCacheFolder() throws Exception {
        Activity page = open();
        TrackInfoTest.select(page, DOWNLOAD, 0);
        // Only the main looper is idled, so the row is bound before the download runs and shows
        // Queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning|The morning show.|Queued", rowText(page, 0));

        host.runUntilIdle();
        assertEquals("Morning|The morning show.|Downloaded", rowText(page, 0));
        File file = new File(cache().getCachePath(MORNING));
        assertEquals(new File(CacheSettings.getDirectory()), file.getParentFile());
        assertArrayEquals(served("morning.wav"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistAndPlaysTheDownloadedFile() throws Exception {
        startServer();
        Activity podcast = host.launch(Audio455245.class).get();
        // Another page's track plays first, so the checks below show that download and play takes
        // playback over.
        tapRow(host.launch(Audio455158.class).get(), 0);
        assertEquals("Chime", player().getNowPlayingText());

        select(podcast, DOWNLOAD_AND_PLAY, 1);
        assertEquals("Episode 2", player().getNowPlayingText());
        assertEquals(AudioService.State.Playing, player().getState());
        assertFalse("it plays the cached file", player().isStreaming());
        assertTrue(cache().isCached("http://localhost:8765/files/episode2.wav"));
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This test opens port 8765 itself, so it does not call startServer.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        slow.createContext("/files/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 100000 bytes but sends only half, then waits on the latch, so the download
            // stays in DOWNLOADING while the test cancels it.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[50000]);
                out.flush();
                release.await();
                out.write(new byte[50000]);
            } catch (Exception e) {
                // the client left
            }
        });
        slow.start();
        try {
            Activity page = host.launch(Audio455209.class).get();
            select(page, DOWNLOAD, 0);
            assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getItem(MORNING).status);
            assertEquals("Morning|The morning show.|Downloading", rowText(page, 0));

            select(page, CANCEL, 0);
            release.countDown();
            host.runUntilIdle();
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(MORNING).status);
            // A cancelled download leaves neither a cache mark nor a partial file.
            assertFalse(cache().isCached(MORNING));
            assertFalse(new File(cache().getCachePath(MORNING)).exists());
            assertEquals("Morning|The morning show.", rowText(page, 0));
        } finally {
            // Counted down again in case an assertion failed first, so the handler thread does not
            // wait forever; stop(0) frees the port.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void aDownloadCanBeDeleted() throws Exception {
        Activity page = open();
        select(page, DOWNLOAD, 0);
        File file = new File(cache().getCachePath(MORNING));
        assertTrue(file.exists());

        select(page, DELETE, 0);
        assertFalse(file.exists());
        assertFalse(cache().isCached(MORNING));
        assertEquals("Morning|The morning show.", rowText(page, 0));
    }

    @Test
    public void playDownloadedPlaysTheCachedFile() throws Exception {
        Activity page = open();
        select(page, DOWNLOAD, 1);
        select(page, PLAY_DOWNLOADED, 1);
        assertEquals("Evening", player().getNowPlayingText());
        assertFalse(player().isStreaming());
    }

    @Test
    public void playFromTheBeginningResetsTheResumePosition() throws Exception {
        Activity page = open();
        tapRow(page, 0);
        // 1500 ms of play, saved as the resume position on pause, shows as 0:01.
        host.play(Duration.ofMillis(1500));
        click(page, R.id.pause);
        assertEquals("Morning|The morning show.|Resume at 0:01", rowText(page, 0));

        select(page, PLAY_FROM_BEGINNING, 0);
        assertEquals(0, cache().getItem(MORNING).resumePosition);
        assertEquals("Morning|The morning show.", rowText(page, 0));
    }

    @Test
    public void afterThePageIsLeftAndOpenedAgainTheMarksComeBackFromTheCacheFile() throws Exception {
        startServer();
        ActivityController<Audio455209> first = host.launch(Audio455209.class);
        select(first.get(), DOWNLOAD, 1);
        // Once the first page has been taken down, the shared cache file is expected on disk.
        first.pause().stop().destroy();
        host.runUntilIdle();
        assertTrue(first.get().getFileStreamPath(CacheSettings.CACHE_FILE).exists());

        // A fresh host, so the marks below can only come from that file.
        host = new Host();
        Activity page = host.launch(Audio455209.class).get();
        assertEquals("Evening|The evening show.|Downloaded", rowText(page, 1));
    }

    @Test
    public void aPagesOwnOldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(MORNING, CacheItem.CacheStatus.QUEUED);
        // An old cache file in the page's own name, holding one queued entry, written before the
        // page opens.
        old.save(host.service(AudioService.class), "Audio455209_cache.dat");

        Activity page = open();
        assertFalse(page.getFileStreamPath("Audio455209_cache.dat").exists());
        // Opening the page merges the old file into the shared map and deletes it, and the queued
        // download goes on to finish.
        assertEquals("the queued download went on", "Morning|The morning show.|Downloaded", rowText(page, 0));
    }
}
