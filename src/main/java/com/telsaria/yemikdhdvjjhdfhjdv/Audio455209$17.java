package com.telsaria.yemikdhdvjjhdfhjdv;

final class Audio455209$17 implements TrackInfoCallback {
    final Audio455209 this$0;
    final AudioItem val$item;

    Audio455209$17(Audio455209 audio455209, AudioItem audioItem) {
        this.this$0 = audio455209;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the details gathered below.
        this.this$0.removeDialog(3);
        Audio455209.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo clears artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio455209.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio455209.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
