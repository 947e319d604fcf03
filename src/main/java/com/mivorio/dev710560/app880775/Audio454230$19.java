/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454230$19 implements Runnable
{
	final Audio454230 outer;

	Audio454230$19(Audio454230 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
