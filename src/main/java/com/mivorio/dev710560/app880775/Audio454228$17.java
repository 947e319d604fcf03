/*
 * Callback that receives looked-up track info for an AudioItem and shows it: it closes dialog 3,
 * stops the title blink, fills the trackInfo fields of Audio454228 from the item and the
 * TrackInfo, saves the playback state and opens dialog 2. A null TrackInfo sets artist, album and
 * year to empty strings.
 */
package com.mivorio.dev710560.app880775;

final class Audio454228$17 implements TrackInfoCallback {
    final Audio454228 audio;
    final AudioItem item;

    Audio454228$17(Audio454228 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.savePlaybackState();
        audio.showDialog(2);
    }
}
