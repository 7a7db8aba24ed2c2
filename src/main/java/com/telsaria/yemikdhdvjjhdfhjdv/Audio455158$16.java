package com.telsaria.yemikdhdvjjhdfhjdv;

final class Audio455158$16 implements MetadataLoader.ResultListener {
    final Audio455158 this$0;
    final AudioItem val$item;

    Audio455158$16(Audio455158 audio455158, AudioItem audioItem) {
        this.this$0 = audio455158;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        // Hands the result on together with the item captured when this listener was created.
        Audio455158.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 keep the html in lastBadHtml. Every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
