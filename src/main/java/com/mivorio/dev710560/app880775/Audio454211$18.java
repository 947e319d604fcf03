/*
 * Runnable for the no-info case: closes dialog 3, stops blinking, and opens dialog 2 showing only
 * the item's title and description, with the other fields blank.
 */
package com.mivorio.dev710560.app880775;

final class Audio454211$18 implements Runnable
{
   final Audio454211 owner;
   final AudioItem item;

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.stopBlinking();
      // Unlike the track-info callback, playback state is saved here before the fields and
      // showingTrackInfo are set.
      owner.savePlaybackState();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshPlaylistView();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }

   Audio454211$18(final Audio454211 principal, final AudioItem audioitem)
   {
      owner = principal;
      item = audioitem;
   }
}
