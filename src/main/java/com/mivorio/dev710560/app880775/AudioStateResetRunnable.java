/*
 * Shows dialog 2 with only the item's title and description, and blanks the artist, album, year
 * and shoutcast fields.
 */
package com.mivorio.dev710560.app880775;

final class AudioStateResetRunnable implements Runnable {
  final AudioItem item;
  final Audio454236 owner;

  AudioStateResetRunnable(Audio454236 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopTitleBlink();
    // Unlike AudioInfoCallback, this saves playback state before the fields and showingTrackInfo
    // change.
    owner.savePlaybackState();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshAdapter();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
