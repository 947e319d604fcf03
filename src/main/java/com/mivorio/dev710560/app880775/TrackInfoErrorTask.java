/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; it must run
 * on the activity's UI thread.
 */
package com.mivorio.dev710560.app880775;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{
    private final Activity audio;

    TrackInfoErrorTask(Activity audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
