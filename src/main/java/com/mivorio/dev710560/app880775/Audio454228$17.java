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
        // Dialog 3 is removed before the info fields are filled.
        audio.removeDialog(3);
        Audio454228.access$5300(audio);
        audio.infoTitle = item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year blanked so values
        // from an earlier track do not remain.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio454228.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio454228.access$5500(audio);
        audio.showDialog(2);
    }
}
