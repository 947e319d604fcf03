/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454206$19 implements Runnable
	{
		final Audio454206 activity;
		
		Audio454206$19(final Audio454206 activity)
		{
			this.activity = activity;
		}
		
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
