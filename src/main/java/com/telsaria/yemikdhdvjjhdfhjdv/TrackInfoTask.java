package com.telsaria.yemikdhdvjjhdfhjdv;

import android.os.AsyncTask;

/**
 * A running fetch of a track's info, which a page cancels when it no longer waits for it.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
