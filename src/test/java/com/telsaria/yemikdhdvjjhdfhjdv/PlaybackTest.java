/*
 * Drives the Sounds page (Audio455158) through its controls and menu, and checks both the page's
 * views and the state of the shared AudioService. host.play advances the looper clock, so playback
 * time passes without real waiting. Every track lasts Host.TRACK_MILLIS, which is 3000 ms, and
 * TRACK adds 100 ms to that so that a single play call always reaches the end of a track. The rows
 * are Chime, Bell and Drone in that order, so indexes 0, 1 and 2 refer to them.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music controls and menu of a page, playing through the audio service.
 */
public class PlaybackTest extends PageTest {
    private Audio455158 open() {
        return host.launch(Audio455158.class).get();
    }

    /**
     * 3000 + 100 = 3100 ms, which is enough to pass the end of any track.
     */
    private static final Duration TRACK = Duration.ofMillis(Host.TRACK_MILLIS + 100);

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        Audio455158 page = open();
        tapRow(page, 1);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Bell", text(page, R.id.track_title));
        // 3000 ms is shown as "0:03".
        assertEquals("0:03", text(page, R.id.time_total));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        Audio455158 page = open();
        tapRow(page, 1);
        // After 1200 ms of playback, the paused position has to be at least 1000 ms.
        host.play(Duration.ofMillis(1200));
        click(page, R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        int pausedAt = player().getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        // The paused time blinks: 600 ms after pausing it is hidden, and another 500 ms later it
        // is visible again.
        host.play(Duration.ofMillis(600));
        assertEquals("the paused time blinks", View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());
        host.play(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());

        click(page, R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Bell", text(page, R.id.track_title));
        // Play picks up from the paused position, not from the start, allowing less than 500 ms of
        // drift.
        assertTrue("it goes on from where it paused", player().getCurrentPosition() >= pausedAt
                && player().getCurrentPosition() < pausedAt + 500);
    }

    @Test
    public void nextAndPreviousMove() {
        Audio455158 page = open();
        tapRow(page, 1);
        // From Bell, next moves to Drone. Two prev clicks then go Drone → Bell → Chime, and
        // playback continues throughout.
        click(page, R.id.next);
        assertEquals("Drone", text(page, R.id.track_title));
        click(page, R.id.prev);
        click(page, R.id.prev);
        assertEquals("Chime", text(page, R.id.track_title));
        assertEquals(AudioService.State.Playing, player().getState());
    }

    @Test
    public void withAnotherPagePlayingNextOnlyMovesThisPagesSelection() throws Exception {
        startServer();
        Audio455209 radio = host.launch(Audio455209.class).get();
        // The radio page starts a stream. The Sounds page is then opened on the same player.
        tapRow(radio, 0);
        Audio455158 page = open();
        click(page, R.id.next);
        assertEquals("Morning", player().getNowPlayingText());
        // Next on a page that is not playing moves only its selection, here to the first row, and
        // does not change what the player is playing.
        assertEquals("the selection moved to the first track", "Chime", rowSelected(page));
    }

    private static String rowSelected(Audio455158 page) {
        // Only the first three rows are checked. Each row's background has to be a ColorDrawable,
        // and a non-zero colour marks the selected row. The title is taken as the part of rowText
        // before the first "|".
        for (int i = 0; i < 3; i++) {
            if (((android.graphics.drawable.ColorDrawable) row(page, i).getBackground()).getColor() != 0)
                return rowText(page, i).split("\\|")[0];
        }
        return null;
    }

    @Test
    public void aSeekMovesTheTime() {
        Audio455158 page = open();
        tapRow(page, 0);
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 2100 ms. The resulting position has to
        // lie between 2100 ms and the 3000 ms end of the track, which is shown as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        host.runUntilIdle();
        assertTrue(player().getCurrentPosition() >= 2100 && player().getCurrentPosition() < 3000);
        assertEquals("0:02", text(page, R.id.time_current));
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        Audio455158 page = open();
        tapRow(page, 2);
        // Drone is the last track. With repeat off, reaching its end stops playback and clears the
        // title.
        host.play(TRACK);
        assertEquals("repeat off stops after the last track", AudioService.State.Stopped, player().getState());
        assertEquals("No track", text(page, R.id.track_title));

        // One tap switches to repeat one. This shows a toast and changes the button's icon, and
        // then the end of Drone starts Drone again.
        click(page, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) page.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tapRow(page, 2);
        host.play(TRACK);
        assertEquals("Drone", player().getNowPlayingText());
        assertEquals(AudioService.State.Playing, player().getState());

        // The menu changes the mode to repeat all. The end of the last track then wraps around to
        // Chime.
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.play(TRACK);
        assertEquals("Chime", player().getNowPlayingText());
    }

    @Test
    public void shuffledOnWhileATrackPlaysTheOthersFollowEachOnce() {
        Audio455158 page = open();
        tapRow(page, 1);
        click(page, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<String> played = new ArrayList<>();
        // Each pass records the current track and then plays it to the end. The loop stops once
        // playback stops.
        while (player().isPlaying()) {
            played.add(player().getNowPlayingText());
            host.play(TRACK);
        }
        // The track that was playing when shuffle was turned on comes first. Each of the three
        // then plays exactly once before playback stops.
        assertEquals("Bell", played.get(0));
        assertEquals(3, played.size());
        assertTrue(played.containsAll(List.of("Chime", "Bell", "Drone")));
    }

    @Test
    public void stopFromTheMenuReturnsToNoTrack() {
        Audio455158 page = open();
        tapRow(page, 0);
        shadowOf(page).clickMenuItem(R.id.stop);
        host.runUntilIdle();
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals("No track", text(page, R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareSendsWhatPlays() {
        Audio455158 page = open();
        tapRow(page, 2);
        shadowOf(page).clickMenuItem(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Drone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() {
        Audio455158 page = open();
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        // The toast record is cleared so that a null result proves the second menu click showed no
        // toast.
        ShadowToast.reset();
        tapRow(page, 2);
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPageOpenedWithAnAutoPlayTrackPlaysIt() {
        // The AutoPlayTrack extra selects row 1. The page has to start playing Bell from the
        // bundled file, not as a stream.
        Intent intent = Host.launcherIntent(Audio455158.class).putExtra("AutoPlayTrack", 1);
        Audio455158 page = host.launch(Audio455158.class, intent).get();
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Bell", text(page, R.id.track_title));
        assertFalse(player().isStreaming());
    }
}
