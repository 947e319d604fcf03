package com.mivorio.dev710560.app880775;

final class Audio454237$18 implements Runnable {
    final Audio454237 owner;
    final AudioItem item;


    Audio454237$18(final Audio454237 Audio454237, final AudioItem item) {
        this.owner = Audio454237;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a null tag in Audio454237$17. Only the title and description come from
        // the item, and every other track field is cleared before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio454237.access$5300(this.owner);
        Audio454237.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio454237.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
