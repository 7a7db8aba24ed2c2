package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is ever loaded, so the ad spot
 * stays empty.
 */
public class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout spot) {
        if (spot != null)
            spot.setVisibility(View.GONE);
    }

    public static void reset() {
    }
}
