/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app880775;

import android.widget.Toast;

final class Audio454211$19 implements Runnable
{
   final Audio454211 owner;

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   Audio454211$19(final Audio454211 principal)
   {
      owner = principal;
   }
}
