/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{

    TrackInfoErrorToast(Audio454224 audio454224)
    {
        owner = audio454224;
    }

    final Audio454224 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
