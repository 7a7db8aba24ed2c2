package com.telsaria.yemikdhdvjjhdfhjdv;

final class Audio455245$18
  implements Runnable
{
  final Audio455245 owner;
  final AudioItem item;

  Audio455245$18(Audio455245 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Used when no track info is available. Only the item's title and description are shown; other
    // fields are blanked.
    this.owner.removeDialog(3);
    Audio455245.access$5300(this.owner);
    Audio455245.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio455245.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
