/*
 * Handles each request on the IntentService worker thread. It reads the track, the asset folder
 * and the sound type from the extras, then copies and registers the audio. Every request ends with
 * exactly one local broadcast, whose action tells success or error, so a waiting page always hears
 * back.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track into
 * the shared folder for that kind of sound, adds the copy to the media store as that kind, and sets
 * it as the default for the type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of both the extra keys read here and the two reply actions.
     */
    private static final String PREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays the error action unless the copy yields a media-store uri and the default has been
        // set.
        String result = PREFIX + "ERROR";
        try {
            // Live streams have no file to copy, so they end in the error reply.
            if (item != null && !item.type.isLiveStream()) {
                Uri uri = copy(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The action is PREFIX plus RINGTONE_SET or ERROR; it goes through LocalBroadcastManager,
        // so only receivers in this process get it.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies a bundled file from the playlist's asset folder, or downloads a remote one, into the
     * shared folder for the type of sound, and adds the copy to the media store as that type.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; any other type goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the text after the last slash; e.g. a uri ending in /files/morning.wav
        // gives morning.wav, and a uri with no slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // An asset is opened under the folder when one is given, e.g. folder tracks and uri a.mp3
        // open tracks/a.mp3; any other track is read from its URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            // From Android 10 on, the media store creates the file under RELATIVE_PATH and returns
            // a uri to write into; if the insert returns null, copy returns null and the default
            // is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    write(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            // Below that, the file is written straight into the public folder and then registered
            // by its absolute path in DATA.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            File file = new File(dir, name);
            write(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            // The input is closed on every path; write closes only the output.
            in.close();
        }
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
