/*
 * Runs when track info cannot be fetched: it closes the progress dialog and shows a long toast
 * saying the info is unavailable.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final private Audio454217 activity;

    TrackInfoErrorRunnable(Audio454217 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dialog 3 is shown while the track info is fetched
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
