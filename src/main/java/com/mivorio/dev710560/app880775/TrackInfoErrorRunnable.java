/*
 * Removes dialog 3 on the given activity and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev710560.app880775;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Activity owner;

	TrackInfoErrorRunnable(Activity audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
