package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio454216 outer;

    TrackInfoErrorToast(Audio454216 audio) {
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
