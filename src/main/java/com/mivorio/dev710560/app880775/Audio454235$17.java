/*
 * Fills the owning Audio454235's track-info fields from a looked-up TrackInfo and the captured
 * item, after dismissing dialog 3 and stopping the title blink, then shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454235$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year so that values from an earlier track are
        // not shown.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The list is refreshed before showingTrackInfo is set and the position saved after it; $18
        // saves first instead.
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.savePlaylistPosition();
        outer.showDialog(2);
    }

    Audio454235$17(Audio454235 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio454235 outer;
    final AudioItem item;
}
