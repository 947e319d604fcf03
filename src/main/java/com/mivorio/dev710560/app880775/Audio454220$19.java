/*
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454220$19
    implements Runnable
{

    Audio454220$19(Audio454220 audio454220)
    {
        audio = audio454220;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The owning Audio454220 serves as the toast's Context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio454220 audio;
}
