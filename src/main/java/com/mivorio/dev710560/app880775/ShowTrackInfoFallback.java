package com.mivorio.dev710560.app880775;

/**
 * Shows the info dialog using only the item's title and path, with the other fields left blank.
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
        Audio454224.resetTrackInfo(owner);
        // Unlike TrackInfoLoadedCallback, playback views are refreshed here before
        // trackInfoVisible is set.
        Audio454224.updatePlaybackViews(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio454224.updateTrackInfoViews(owner);
        owner.trackInfoVisible = true;
        owner.showDialog(2);
    }
}
