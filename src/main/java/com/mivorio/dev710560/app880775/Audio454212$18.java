/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then refreshes the list and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454212$18 implements Runnable
{
  final Audio454212 activity;
  final AudioItem item;

  Audio454212$18(Audio454212 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.stopTitleBlink();
    activity.savePlaybackState();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshAdapter();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
