/*
 * Checks how Playlist moves between tracks under each repeat and shuffle mode, the shuffled order
 * a PlaylistExpander builds, a save and reload through PlaylistLoader, which pages count as
 * expandable, and the strings TimeFormat gives. Every test builds its own playlist, so no state
 * passes between tests.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules playback and the playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int tracks) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks; i++)
            items.add(new AudioItem("Track " + i, "", "http://localhost/" + i + ".wav", AudioItem.Type.FILE));
        return new Playlist("page", "Page/playlist", items);
    }

    @Test
    public void endOfTrackFollowsTheRepeatModeAndManualMovesStayInTheList() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // A new playlist stops after its last track on an automatic advance, and next reports
        // false; the loops below end this way.
        assertFalse("off stops after the last track", p.next(Playlist.AdvanceMode.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.previous();
        assertEquals("previous stays at the first track", 0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // Even with repeat OFF, a manual next from the last track wraps to the first, unlike the
        // automatic advance checked first.
        assertTrue("a manual next goes round", p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist p = playlist(6);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle runs after the current index is set, and the asserts below need that track, 3,
        // to lead the new order.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        // The do-while records the starting track before the first advance, and played.add fails
        // on any track heard twice.
        do {
            assertTrue(played.add(p.getCurrentIndex()));
            order.add(p.getCurrentIndex());
        } while (p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(6, played.size());
        assertEquals(3, (int) order.get(0));
        p.previous();
        // After the loop the current track is order.get(5), so previous must step to order.get(4),
        // not to the track before it in the list.
        assertEquals("previous follows the shuffled order", (int) order.get(4), p.getCurrentIndex());
        assertFalse(p.hasSameOrder(playlist(6)));
    }

    @Test
    public void aPlaylistBuiltInShuffleModePlaysEachTrackOnceOutOfListOrder() {
        String[] files = new String[20], titles = new String[20], types = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://localhost/" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("page", "Page/playlist");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The third array holds only nulls; build gives the playlist in the expander's shuffle
        // mode.
        Playlist p = expander.expand(files, titles, new String[20], types).build();
        List<Integer> order = new ArrayList<>();
        while (p.next(Playlist.AdvanceMode.AUTOMATIC))
            order.add(p.getCurrentIndex());
        assertEquals(20, new HashSet<>(order).size());
        assertEquals(20, order.size());
        // The sorted copy is 0 to 19, so equality would mean the tracks were played in list order.
        assertFalse("not in list order", order.equals(new ArrayList<>(new TreeSet<>(order))));
    }

    @Test
    public void loaderReadsBackWhatItSavedAndTellsMissingFromBrokenFiles() throws Exception {
        Playlist p = playlist(2);
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before the save, so the loader's timestamp must not predate it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        assertTrue(loader.timestamp >= before);
        Playlist read = loader.read(context);
        assertTrue(read.hasSameId(p));
        assertEquals("Page", read.folder);
        assertEquals(2, read.size());
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(p.getUri(1), read.getUri(1));

        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // openFileOutput writes into the app's private files; a file that is not JSON makes load
        // mark the loader failed instead of throwing.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.isFailed());
    }

    @Test
    public void onlyAPageWithAFeedIsExpandable() {
        assertFalse(Playlist.isExpandable(context, R.array.Audio455158_track_types, R.array.Audio455158_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio455209_track_types, R.array.Audio455209_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio455245_track_types, R.array.Audio455245_track_files));
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(-1));
        // 65999 ms is 65.999 s, cut down to 65 s, so 1:05 rather than 1:06, and under an hour no
        // hour field appears.
        assertEquals("1:05", TimeFormat.format(65999));
        // 3723000 ms is 3723 s, which is 1 hour, 2 minutes and 3 seconds, with the minutes padded
        // to two digits.
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
