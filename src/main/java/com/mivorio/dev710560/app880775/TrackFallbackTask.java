package com.mivorio.dev710560.app880775;

// Shows the track info dialog without any extra track info
final class TrackFallbackTask implements Runnable {
    final Audio454233 owner;
    final AudioItem item;

    TrackFallbackTask(Audio454233 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio454233.hideTrackProgress(owner);
        Audio454233.dismissTrackState(owner);

        // Every info field is filled so nothing from an earlier track remains. Only the title and
        // description come from the item.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;

        Audio454233.refreshTrackDisplay(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
