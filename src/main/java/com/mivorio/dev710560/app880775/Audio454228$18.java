/*
 * Runnable that opens dialog 2 for an AudioItem with no looked-up info: only title and description
 * come from the item, and the other trackInfo fields are cleared. The playback state is saved
 * before the fields are set.
 */
package com.mivorio.dev710560.app880775;

final class Audio454228$18 implements Runnable {
    final Audio454228 audio;
    final AudioItem item;

    Audio454228$18(Audio454228 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.savePlaybackState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
