package com.mivorio.dev710560.app880775;

import android.widget.Toast;

/* Removes the progress dialog and reports that the track info is unavailable. */
final class TrackInfoErrorTask implements Runnable {
    final Audio454233 owner;

    TrackInfoErrorTask(Audio454233 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // No info fields change here. The user only sees the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
