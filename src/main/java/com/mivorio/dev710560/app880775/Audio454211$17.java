/*
 * Track-info callback that closes dialog 3, stops the blinking, fills the owner's track-info
 * fields from the item and the returned info, saves playback state and opens dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454211$17 implements TrackInfoCallback
{
   final Audio454211 owner;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      owner.stopBlinking();
      // The fields are filled before refreshPlaylistView and showDialog(2), so both read the new
      // values.
      owner.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         // A null result blanks artist, album and year so values from an earlier track do not
         // remain.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshPlaylistView();
      owner.showingTrackInfo = true;
      owner.savePlaybackState();
      owner.showDialog(2);
   }

   Audio454211$17(final Audio454211 principal, final AudioItem audioitem)
   {
      owner = principal;
      item = audioitem;
   }
}
