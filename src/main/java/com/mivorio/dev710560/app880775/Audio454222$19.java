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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText (owner, R.string.unable_to_get_track_info, 1).show();
	}
}
