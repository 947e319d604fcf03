/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
  final Audio454236 owner;

  AudioInfoErrorRunnable(Audio454236 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
