/*
 * Closes the menu dialog and shows R.string.unable_to_get_track_info as a long toast on the owner.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454234$19 implements Runnable
{
	final Audio454234 owner;

	Audio454234$19(final Audio454234 owner_)
	{ 	
		owner = owner_;
	}

	@Override
	public final void run()
	{
		// Dialog id 3 is the menu dialog
       	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
