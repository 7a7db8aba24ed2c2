package com.telsaria.yemikdhdvjjhdfhjdv;

final class Audio455245$17 implements TrackInfoCallback
{
  final Audio455245 owner;
  final AudioItem item;

  Audio455245$17(Audio455245 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    Audio455245.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always blank on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio455245.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio455245.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
