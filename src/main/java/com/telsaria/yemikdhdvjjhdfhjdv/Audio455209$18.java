package com.telsaria.yemikdhdvjjhdfhjdv;

final class Audio455209$18 implements Runnable {
    final Audio455209 this$0;
    final AudioItem val$item;

    Audio455209$18(Audio455209 audio455209, AudioItem audioItem) {
        this.this$0 = audio455209;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the track-info callback, but artist, album and year are always empty.
        // Here access$5500 runs before the fields are set rather than after.
        this.this$0.removeDialog(3);
        Audio455209.access$5300(this.this$0);
        Audio455209.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio455209.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
