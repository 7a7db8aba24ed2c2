package com.telsaria.yemikdhdvjjhdfhjdv;

import android.widget.Toast;

final class Audio455245$19
  implements Runnable
{
  final Audio455245 owner;

  Audio455245$19(Audio455245 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
