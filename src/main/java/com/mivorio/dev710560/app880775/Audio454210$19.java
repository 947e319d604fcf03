package com.mivorio.dev710560.app880775;

import android.widget.Toast;

/**
 * Closes wait dialog 3 and shows a long toast instead of dialog 2. The track info fields are left
 * untouched.
 */
final class Audio454210$19 implements Runnable {

	final Audio454210 owner;

    Audio454210$19(Audio454210 owner) {
    	this.owner = owner;
    }

    @Override
    public final void run() {
        // dismiss the wait dialog that helped to block
        // the rest of the ui
        // until we got the result
        owner.removeDialog(3);

        // show a Toast to the user to indicate a problem
        Toast toast = Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);

        toast.show();
    }

}
