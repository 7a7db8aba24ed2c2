/*
 * Picks the player type, which is STREAM for every context.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;

public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
