package com.telsaria.yemikdhdvjjhdfhjdv;

import android.widget.Toast;

final class Audio455158$19 implements Runnable {
    final Audio455158 this$0;

    Audio455158$19(Audio455158 audio455158) {
        this.this$0 = audio455158;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast saying track info is unavailable.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
