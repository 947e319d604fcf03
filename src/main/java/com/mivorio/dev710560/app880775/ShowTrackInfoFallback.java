package com.mivorio.dev710560.app880775;

/**
 * Shows the info dialog using only the item's title and description, with the other fields left blank.
 */
final class ShowTrackInfoFallback implements Runnable
{
   
    ShowTrackInfoFallback(Audio454224 audio454224, AudioItem audioItem)
    {
        owner = audio454224;
        item = audioItem;
    }

    final Audio454224 owner;
    final AudioItem item;

    @Override
    public final void run()

    {
        owner.removeDialog(3);
        owner.scheduleTitleHide();
        // Unlike Audio454224$17, the playback state is saved here before
        // showingTrackInfo is set.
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
