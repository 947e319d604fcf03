package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454209$19 implements Runnable {
    final Audio454209 activity;

    Audio454209$19(Audio454209 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. The track-info fields
        // and dialog 2 are left untouched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
