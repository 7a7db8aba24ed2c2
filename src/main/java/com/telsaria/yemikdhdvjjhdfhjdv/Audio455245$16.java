package com.telsaria.yemikdhdvjjhdfhjdv;

final class Audio455245$16 implements MetadataLoader.ResultListener
{
  final Audio455245 owner;
  final AudioItem item;

  Audio455245$16(Audio455245 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
    Audio455245.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onStatus(String text, int status)
  {
    // Only statuses -3 and -1 keep the text, replacing any earlier value. Others are ignored.
    if ((status == -3) || (status == -1))
      this.owner.lastBadHtml = text;
  }
}
