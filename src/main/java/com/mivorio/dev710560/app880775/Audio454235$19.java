/*
 * Dismisses dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454235$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio454235$19(Audio454235 outer)
    {
        this.outer = outer;
    }

    final Audio454235 outer;
}
