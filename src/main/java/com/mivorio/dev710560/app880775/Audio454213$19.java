/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be retrieved.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class  Audio454213$19 implements Runnable
{
		final Audio454213 audio;

	Audio454213$19(Audio454213 audio)
	{
	this.audio = audio;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
