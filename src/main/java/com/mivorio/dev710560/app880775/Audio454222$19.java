/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast on
 * the owner.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454222$19 implements Runnable {
	Audio454222$19 (Audio454222 owner) {
		this.owner = owner;
	}
	
	final Audio454222 owner;
	@Override
	public final void run() {
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
