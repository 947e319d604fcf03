package com.mivorio.dev710560.app880775;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved.
final class Audio454229$19 implements Runnable
{
	final Audio454229 owner;

	Audio454229$19(Audio454229 owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		// removeDialog drops the dialog instead of only hiding it, so onCreateDialog builds it
		// again next time.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
