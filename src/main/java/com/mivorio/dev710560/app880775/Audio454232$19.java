/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454232$19 implements Runnable
{
	Audio454232$19(Audio454232 activity)
	{
		this.activity = activity;
	}


	final Audio454232 activity;
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
