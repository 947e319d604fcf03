/*
 * Dismisses dialog 3 on the given activity and shows a long toast saying the track info could not
 * be retrieved.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
