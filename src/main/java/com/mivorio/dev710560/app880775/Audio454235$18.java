/*
 * Shows the track-info dialog for the captured item without looked-up details: artist, album, year
 * and shoutcast are blanked, and only the title and description come from the item.
 */
package com.mivorio.dev710560.app880775;

final class Audio454235$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.savePlaylistPosition();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio454235$18(Audio454235 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio454235 outer;
    final AudioItem item;
}
