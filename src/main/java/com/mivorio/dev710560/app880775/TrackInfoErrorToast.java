package com.mivorio.dev710560.app880775;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Activity outer;

    TrackInfoErrorToast(Activity audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
