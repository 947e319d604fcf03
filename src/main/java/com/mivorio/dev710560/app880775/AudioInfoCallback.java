/*
 * Fills the owner's track-info fields from a TrackInfo, or with blanks when it is null, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class AudioInfoCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio454236 owner;

  AudioInfoCallback(Audio454236 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.stopTitleBlink();
    owner.trackInfoTitle = item.title;
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshAdapter();
    owner.showingTrackInfo = true;
    owner.savePlaybackState();
    owner.showDialog(2);
  }
}
