/*
 * Tests how the podcast page turns its feed into episode rows, and which source it uses for them.
 * The test server from PageTest supplies the feed, or is left off or stopped to show what happens
 * without it. The saved playlist file is written directly beforehand to put the page in a given
 * state: too old, or not readable. Results are checked on three things: the row texts, the status
 * that Audio455245_PlaylistManager reports, and the refresh menu item's action view.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast page's feed: expanded into its episodes, saved, loaded again within a day, and
 * expanded again on refresh or when the saved list is stale.
 */
public class ExpansionTest extends PageTest {
    /**
     * The name of the playlist file in the app's private files area. The page's getFileStreamPath
     * and every service's openFileOutput resolve it to the same file, so the tests can both check
     * it and plant it.
     */
    private static final String SAVED = "Audio455245_playlist.json";

    /**
     * Each use gives a new empty directory that is removed after the test, so the refresh test can
     * rewrite a feed without changing the shared stubs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFeedExpandsIntoItsEpisodesWhichAreSaved() throws Exception {
        startServer();
        Audio455245 page = host.launch(Audio455245.class).get();
        assertEquals("Episode 1|A tone in C.", rowText(page, 0));
        assertEquals("Episode 2|A tone in G.", rowText(page, 1));
        // Expansion has to run through to the save step: SAVED is reported and the file exists.
        assertEquals(PlaylistStatus.SAVED, Audio455245_PlaylistManager.readStatus(page));
        assertTrue(page.getFileStreamPath(SAVED).exists());
    }

    @Test
    public void openedAgainWithinADayTheSavedEpisodesLoadWithoutTheFeed() throws Exception {
        startServer();
        ActivityController<Audio455245> first = host.launch(Audio455245.class);
        // The first page is taken through its whole lifecycle. The pending work is then run, so
        // that everything it writes is done before the server goes away.
        first.pause().stop().destroy();
        host.runUntilIdle();
        // With no server, the second launch can only show rows by reading the saved file.
        stopServer();

        Audio455245 page = host.launch(Audio455245.class).get();
        assertEquals("Episode 1|A tone in C.", rowText(page, 0));
        // Exactly the two saved episodes are shown, with nothing added or left out.
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aListSavedMoreThanADayAgoIsExpandedAgain() throws Exception {
        startServer();
        // savedAt is 2 × 86400000 ms, which is two days, before now. The file is otherwise well
        // formed and holds a single track, "Old episode". Seeing "Episode 1" in row 0 therefore
        // proves that the page fetched the feed again instead of showing the stale list.
        String old = "{\"savedAt\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"id\":\"" + Audio455245.class.getName()
                + "\",\"name\":\"Audio455245/playlist\",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":-1,"
                + "\"order\":[0],\"tracks\":[{\"title\":\"Old episode\",\"uri\":\"http://localhost:8765/files/old.wav\",\"type\":\"FILE\"}]}";
        try (FileOutputStream out = host.service(AudioService.class).openFileOutput(SAVED, 0)) {
            out.write(old.getBytes(StandardCharsets.UTF_8));
        }
        Audio455245 page = host.launch(Audio455245.class).get();
        assertEquals("Episode 1|A tone in C.", rowText(page, 0));
    }

    @Test
    public void aSavedListThatCannotBeReadIsReportedAndThePageExpandsTheFeed() throws Exception {
        startServer();
        AudioService context = host.service(AudioService.class);
        try (FileOutputStream out = context.openFileOutput(SAVED, 0)) {
            // Only the opening of the JSON is written, so reading it has to fail.
            out.write("{\"savedAt\":".getBytes(StandardCharsets.UTF_8));
        }
        // as download and play loads the saved list before it plays
        context.startService(Audio455245_PlaylistManager.createLoadIntent(context, SAVED));
        host.runUntilIdle();
        // The service records the failed read as ERROR_LOADING before the page opens, and the page
        // must still show the feed.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio455245_PlaylistManager.readStatus(context));

        Audio455245 page = host.launch(Audio455245.class).get();
        assertEquals("Episode 1|A tone in C.", rowText(page, 0));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithItsSpinnerTurningMeanwhile() throws Exception {
        // The feed and one episode are copied into a temporary folder so that the feed can be
        // rewritten while the server is serving from that folder.
        File content = folder.newFolder();
        File files = new File(content, "files");
        files.mkdir();
        Files.copy(new File("stubs/content/files/episode1.wav").toPath(), new File(files, "episode1.wav").toPath());
        Files.copy(new File("stubs/content/feed.xml").toPath(), new File(content, "feed.xml").toPath());
        startServer(content);
        Audio455245 page = host.launch(Audio455245.class).get();

        String feed = new String(Files.readAllBytes(new File(content, "feed.xml").toPath()), StandardCharsets.UTF_8);
        // One item titled "Episode 3" is inserted just before the closing channel tag. This gives
        // the refresh something new to find, in row 2.
        Files.write(new File(content, "feed.xml").toPath(), feed.replace("</channel>",
                "<item><title>Episode 3</title><enclosure url=\"${base}/files/episode3.wav\" /></item></channel>")
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(page).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        // The check runs before runUntilIdle, while the refresh is still working, so the item
        // shows a spinner at this point.
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        host.runUntilIdle();
        // Once the refresh has finished the spinner is gone and the new item appears as the third
        // row.
        assertNull(refresh.getActionView());
        assertEquals("Episode 3", rowText(page, 2));
    }

    @Test
    public void whenTheFeedCannotBeReadTheManagerReportsItAndTheSpinnerStops() {
        // No server is started, so fetching the feed fails.
        Audio455245 page = host.launch(Audio455245.class).get();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio455245_PlaylistManager.readStatus(page));
        assertNull(shadowOf(page).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // A failed expansion leaves the list with no adapter at all, not an empty one.
        assertNull(((RecyclerView) page.findViewById(R.id.recycler)).getAdapter());
    }
}
