package com.mivorio.dev710560.app880775;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio454221 owner;

	TrackInfoErrorRunnable(final Audio454221 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed on this path too, as on the success paths, before the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
