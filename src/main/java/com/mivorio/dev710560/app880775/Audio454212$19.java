/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454212$19 implements Runnable
{
  final Audio454212 activity;

  Audio454212$19(Audio454212 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
