/*
 * Checks that a track picked from a page's context menu becomes the default ringtone, notification
 * or alarm sound, and that a live stream is refused. It also checks that a missing settings or
 * storage permission leads through the settings screen and a permission request before the same
 * request carries on. Pages come from the host of PageTest.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A track set as the default ringtone, notification sound or alarm sound.
 */
public class RingtoneTest extends PageTest {
    /**
     * Sets what AppOpsManager reports for the write-settings op for this process and Host.PACKAGE;
     * MODE_ERRORED stands for a refusal.
     */
    private void allowSettings(boolean allowed) {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.PACKAGE,
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachEntryMakesACopyOfABundledTrackTheDefaultOfItsType() throws Exception {
        allowSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity page = host.launch(Audio455158.class).get();
        // The expected bytes come straight from the source asset; the relative path resolves
        // against the directory the tests run in.
        byte[] bell = Files.readAllBytes(new File("src/main/assets/Audio455158/bell.wav").toPath());
        // Indexed by group minus one: menu group 1 sets the ringtone, 2 the notification sound and
        // 3 the alarm sound, each with track 1.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group++) {
            TrackInfoTest.select(page, group, 1);
            // Drains pending work so the default is in place before it is read back.
            host.runUntilIdle();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(page, types[group - 1]);
            // The default points at a copy, opened through the content resolver, which must match
            // the bundled file byte for byte.
            try (InputStream copy = page.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(bell, ByteStreams.toByteArray(copy));
            }
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        allowSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity page = host.launch(Audio455209.class).get();
        TrackInfoTest.select(page, 3, 2);
        // The refusal shows without running pending work, and the alarm default is never set, so
        // it stays null.
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutPermissionsTheSettingsScreenAndStorageAreAskedForAndTheRequestGoesOn() {
        allowSettings(false);
        Activity page = host.launch(Audio455158.class).get();
        TrackInfoTest.select(page, 1, 0);
        // With write settings refused, the first dialog asks to open the settings screen.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntilIdle();
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        allowSettings(true);
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // receiveResult finds the pending request by the intent the page started; with settings
        // now allowed and a rationale due, the page moves on to the storage step and explains it.
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) rationale.findViewById(android.R.id.message)).getText().toString().contains("save the track"));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntilIdle();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission result itself, so it is passed in with
        // request code 1 after the grant.
        page.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.runUntilIdle();
        // The first request ran to its end without the track being picked again.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE));
    }
}
