/*
 * Checks that the manifest has three launcher entries, Sounds, Radio and Podcast, in that order.
 * Each page is then opened through its own entry and must show its label, the "No track" text, a
 * visible play button and a first row with text. The server is started first because the radio and
 * podcast pages read from it. The Sounds page is checked on its own with no server: its three
 * bundled tracks must appear in order.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each page opens from the launcher in its frame, and shows its tracks.
 */
public class PagesTest extends PageTest {
    @Test
    public void eachPageOpensThroughItsLauncherEntry() throws Exception {
        startServer();
        List<String> labels = new ArrayList<>();
        for (ResolveInfo entry : Host.launcherEntries())
            labels.add(entry.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString());
        assertEquals(List.of("Sounds", "Radio", "Podcast"), labels);

        Class<?>[] pages = { Audio455158.class, Audio455209.class, Audio455245.class };
        for (int i = 0; i < pages.length; i++) {
            @SuppressWarnings("unchecked")
            Activity page = host.launch((Class<? extends Activity>) pages[i]).get();
            List<String> screen = Host.texts(page.getWindow().getDecorView());
            // Pages are matched to labels by index. The screen texts are used as the failure
            // message so a mismatch shows what was actually displayed.
            assertTrue(screen.toString(), screen.contains(labels.get(i)));
            assertTrue(screen.contains("No track"));
            assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
            assertTrue("the list shows tracks", rowText(page, 0).length() > 0);
        }
    }

    @Test
    public void theSoundsPageShowsItsBundledTracks() {
        Audio455158 page = host.launch(Audio455158.class).get();
        // No server is started, so these rows can only come from tracks bundled with the app.
        assertEquals("Chime|A short high chime.", rowText(page, 0));
        assertEquals("Bell|A bell that fades out.", rowText(page, 1));
        assertEquals("Drone|A low steady drone.", rowText(page, 2));
    }
}
