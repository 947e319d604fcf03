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
        Audio454228.access$5300(audio);
        Audio454228.access$5500(audio);
        // The title and description come from the item. All other info fields are cleared so
        // values from an earlier track do not show.
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio454228.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
