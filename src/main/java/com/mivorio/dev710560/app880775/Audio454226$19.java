/*
 * Closes the progress dialog and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454226$19 implements Runnable {
	final Audio454226 activity;

	Audio454226$19(Audio454226 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// dialog 3: progress
		this.activity.removeDialog(3);
		// The progress dialog is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
