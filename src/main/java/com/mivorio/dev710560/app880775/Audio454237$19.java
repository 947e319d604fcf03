/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast over
 * the owner.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454237$19 implements Runnable {
    final Audio454237 owner;


    Audio454237$19(final Audio454237 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
