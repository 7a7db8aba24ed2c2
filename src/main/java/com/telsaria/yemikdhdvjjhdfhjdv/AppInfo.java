/*
 * Finds the app's label resource and turns it into text, falling back to the package manager's
 * loaded label when the id is 0 or -1.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;

/**
 * The app's name, used where a share has nothing else to say.
 */
public class AppInfo {
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int appId) {
        return appId != 0 && appId != -1 ? context.getString(appId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
