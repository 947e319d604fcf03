/*
 * Callback tied to one activity and audio item: when track info arrives, it closes dialog 3, stops
 * the title blink, fills the activity's track-info fields from the item and the result, refreshes
 * the list, saves playback state, then opens dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454212$17 implements TrackInfoCallback
{
  final Audio454212 activity;
  final AudioItem item;

  Audio454212$17(Audio454212 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * This is called if the track data could be obtained.
   * @param trackInfo Details of the current track, or null.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.stopTitleBlink();
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year rather than leaving their previous values.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshAdapter();
    activity.showingTrackInfo = true;
    activity.savePlaybackState();
    activity.showDialog(2);
  }
}
