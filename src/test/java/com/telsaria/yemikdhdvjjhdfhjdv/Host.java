/*
 * Stands in for the Android device around the app during Robolectric tests. Storage is mounted,
 * and the media player accepts any source and gives it a fixed length. Started and bound services
 * are kept once each, per service class, in a single map. This means the intents delivered by
 * runUntilIdle and the binders registered when the Host is built reach the same service instance.
 * The constructor also wipes state the app keeps statically, so each test begins like a fresh
 * device. Tests call launch to open a page, runUntilIdle to let work settle, and play to move
 * playback time forward.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, which Robolectric leaves out: a device with mounted storage and a media player
 * that can play any source, and Android's handling of services: each service the app starts or
 * binds is created once and handed its intents and binds.
 */
class Host {
    /**
     * Used to name both the bind actions and the launcher query. For example, "audio.action.PLAY"
     * becomes PACKAGE + ".audio.action.PLAY".
     */
    static final String PACKAGE = "com.telsaria.yemikdhdvjjhdfhjdv";
    /** Every track the fake player gets lasts this long. */
    static final int TRACK_MILLIS = 3000;

    /**
     * One ServiceController per service class, created on first use and kept for the life of this
     * Host.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented for every delivered start intent, so the first is given 1, the next 2, and so
     * on.
     */
    private int startId;

    Host() {
        // A new device: nothing of the app's is left from an earlier test.
        for (String file : new String[] { CacheSettings.CACHE_FILE, "Audio455158_cache.dat", "Audio455209_cache.dat", "Audio455245_cache.dat" })
            AudioCacheService.putCacheMap(file, null);
        try {
            // Its receivers are those of the pages and services of an earlier test.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The playlist managers' static playlists would otherwise carry over from an earlier test.
        Audio455158_PlaylistManager.setCurrentPlaylist(null);
        Audio455209_PlaylistManager.setLoadedPlaylist(null);
        Audio455245_PlaylistManager.setLoadedPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets a length of TRACK_MILLIS. PlaybackTest depends on this to move past
        // the end of a track and to expect "0:03" as the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        // These run at construction time, so binding works as soon as the first page is launched.
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    /**
     * The app binds these with the given actions: they are created with the app, and binding hands
     * over their binder.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        // Each action intent names the component explicitly, so a bind for that action leads to
        // the binder of the single cached instance. Calling service(type) here creates that
        // service right away.
        ComponentName component = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(PACKAGE + "." + action).setComponent(component);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service(type).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The first request builds and creates the service. Later requests return the same
        // instance, which keeps its state between binds and started intents. The unchecked cast
        // matches because the map key is the class the controller was built from.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Opens a page the way the launcher does, from its entry in the manifest.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> page) {
        // Goes through the manifest's launcher entry, not a bare intent, so a page with no
        // launcher entry makes the test fail.
        return launch(page, launcherIntent(page));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> page, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. runUntilIdle then
        // lets the services and background work it started complete before the test checks
        // anything.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        runUntilIdle();
        return controller;
    }

    static Intent launcherIntent(Class<?> page) {
        // Matches by fully qualified class name. If no entry matches, this throws an
        // AssertionError instead of returning null.
        for (ResolveInfo entry : launcherEntries()) {
            if (entry.activityInfo.name.equals(page.getName()))
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        }
        throw new AssertionError(page + " has no launcher entry");
    }

    static List<ResolveInfo> launcherEntries() {
        // Limited to this package. PagesTest depends on the order in which the package manager
        // returns the entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
    }

    /**
     * Hands started services their intents and runs the main thread, until nothing has happened
     * for a while, background work included.
     */
    void runUntilIdle() {
        // Stops after 500 ms with no activity, or when the 20 s deadline passes. Suppose work
        // keeps coming until t = 1 s: quietSince moves each time, so the method returns at about
        // 1.5 s. If work never stops, the method returns at the deadline without failing.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Intents are delivered first, because handling them can post more tasks to the main
            // looper, which is run in the same round.
            boolean busy = deliverStartedServices();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 500)
                return;
            // The short sleep leaves time for background threads to post results, so a quiet round
            // is not mistaken for the end of the work.
            sleep(10);
        }
    }

    /** Lets the player's clock run, as playback time passes. */
    void play(Duration time) {
        // Moves the main looper's clock forward by the given time and runs the tasks that fall
        // due. This is how a track reaches its end without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        runUntilIdle();
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        // Drains the queue of start intents. The class of each one is loaded from its component,
        // so every started intent has to name one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Makes sure a controller exists, creating the service if it was only started and
                // never bound.
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered = true;
        }
        return delivered;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, because this method does not rethrow the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The texts on screen, in the order they are drawn.
     */
    static List<String> texts(View view) {
        // Walks the tree depth first, parent before children. A view that is INVISIBLE or GONE is
        // skipped together with its whole subtree, and empty TextViews are skipped as well.
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
