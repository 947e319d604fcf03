package com.mivorio.dev710560.app880775;

final class Audio454237$17 implements TrackInfoCallback {
    final Audio454237 owner;
    final AudioItem item;


    Audio454237$17(final Audio454237 Audio454237, final AudioItem item) {
        this.owner = Audio454237;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tag) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every track field is filled
        // in.
        this.owner.removeDialog(3);
        Audio454237.access$5300(this.owner);
        this.owner.trackTitle = item.title;
        if(tag != null) {
            this.owner.trackArtist = tag.artist;
            this.owner.trackAlbum = tag.album;
            this.owner.trackYear = tag.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        // Always cleared for these items, with or without a tag.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio454237.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio454237.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
