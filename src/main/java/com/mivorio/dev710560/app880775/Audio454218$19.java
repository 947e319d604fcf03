/*
 * Failure path: it closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app880775;

final class Audio454218$19 implements Runnable
{
	final Audio454218 activity;

	Audio454218$19(Audio454218 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		android.widget.Toast.makeText(activity, com.mivorio.dev710560.app880775.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
