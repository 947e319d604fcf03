/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454225$19 implements Runnable {
	final Audio454225 activity;
	
	Audio454225$19(final Audio454225 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
