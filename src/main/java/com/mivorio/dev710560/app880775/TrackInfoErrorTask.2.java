/*
 * Removes dialog 3 from the activity and shows a toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio454227 activity;

    TrackInfoErrorTask(Audio454227 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
