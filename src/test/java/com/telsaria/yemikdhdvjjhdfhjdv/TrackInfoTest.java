/*
 * Checks the track info dialog a page opens from context menu group 6. It covers tags for a
 * bundled file and a remote one, status lines for a live stream read from the server's status
 * page, the fallbacks when that page or a tag fetch fails, and ShoutcastInfo.parse on its own.
 * Tags come from ShadowMediaMetadataRetriever, keyed by DataSource, so they are registered before
 * the dialog opens.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Track info from a track's menu: the tags of a bundled or remote file, and a live stream's status.
 */
public class TrackInfoTest extends PageTest {
    /**
     * The remote track's address; tags registered under it reach the page only if it asks for
     * exactly this string.
     */
    private static final String MORNING = "http://localhost:8765/files/morning.wav";

    /**
     * Acts as if a track's context menu item were chosen: the item id is the track's position and
     * the group id picks the action. RingtoneTest reuses it.
     */
    static void select(Activity page, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        page.onContextItemSelected(item);
    }

    private Dialog trackInfo(Activity page, int track) {
        // Clearing the dialogs first means getLatestDialog returns one opened by this selection,
        // either the info dialog or a progress dialog still showing.
        ShadowDialog.reset();
        select(page, 6, track);
        host.runUntilIdle();
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as null, so assertNull means the dialog hid the field rather than
        // left it empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tag(String source, String artist, String album, String year) {
        DataSource file = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void aBundledFileShowsItsTags() throws Exception {
        // Bundled files lie in the app's package: the retriever tells them apart by where they start.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "package@" + offset);
        // Opened only to learn the asset's start offset, which builds the same key the transform
        // gives the page's descriptor.
        try (AssetFileDescriptor bell = RuntimeEnvironment.getApplication().getAssets().openFd("Audio455158/bell.wav")) {
            tag("package@" + bell.getStartOffset(), "The Ringers", "Bells", "2020");
        }

        Dialog dialog = trackInfo(host.launch(Audio455158.class).get(), 1);
        // Title and description come from the page, not the tags, which give only artist, album
        // and year.
        assertEquals("Bell", field(dialog, R.id.title_text));
        assertEquals("The Ringers", field(dialog, R.id.artist_text));
        assertEquals("Bells", field(dialog, R.id.album_text));
        assertEquals("2020", field(dialog, R.id.year_text));
        assertEquals("A bell that fades out.", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        startServer();
        tag(MORNING, "The Host", "Mornings", "2024");
        Dialog dialog = trackInfo(host.launch(Audio455209.class).get(), 0);
        assertEquals("Morning", field(dialog, R.id.title_text));
        assertEquals("The Host", field(dialog, R.id.artist_text));
        assertEquals("Mornings", field(dialog, R.id.album_text));
        assertEquals("2024", field(dialog, R.id.year_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusLinesFromTheServer() throws Exception {
        startServer();
        Dialog dialog = trackInfo(host.launch(Audio455209.class).get(), 2);
        assertTrue(field(dialog, R.id.title_text).startsWith("Live\n\n"));
        String status = field(dialog, R.id.shoutcast_text);
        // Listener counts are 0 because nothing is connected to the stream, and 32 is the server's
        // limit; the lines between the start and end are not checked.
        assertTrue(status, status.startsWith("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        assertEquals("The station, live.", field(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageCannotBeReadShowsItsOwnTextAndIsNotAskedAgain() throws Exception {
        Activity page = host.launch(Audio455209.class).get();
        Dialog dialog = trackInfo(page, 2);
        // Without the server the status page cannot be read, so the title shows with nothing added
        // and the status field is hidden.
        assertEquals("Live", field(dialog, R.id.title_text));
        assertEquals("The station, live.", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));

        startServer();
        dialog.dismiss();
        dialog = trackInfo(page, 2);
        assertEquals("Live", field(dialog, R.id.title_text));
        // With the server now up, reopening still gives no status, because the page does not ask
        // again after a failed read.
        assertNull("the status page was not asked for", field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aFetchThatFailsSaysSo() throws Exception {
        startServer();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(MORNING), new IllegalArgumentException("unreadable"));
        // The retriever throws for the remote file, so no info dialog replaces the progress
        // dialog, and a toast reports the failure.
        assertTrue("no track info follows the progress", trackInfo(host.launch(Audio455209.class).get(), 0) instanceof ProgressDialog);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStatusPageReadsAllSevenFieldsAndNothingElse() {
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,9,32,5,128,Song, with commas</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The seventh field keeps its commas, so only the first six commas separate fields.
        assertEquals("Song, with commas", info.getStreamTitle());
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        // A body that is not seven fields, such as a not-found page, or one with a number field
        // that does not parse gives null.
        assertNull(ShoutcastInfo.parse("<html><body>x,1,9,32,5,128,Song</body></html>"));
    }
}
