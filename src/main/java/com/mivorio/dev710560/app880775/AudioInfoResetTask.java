/*
 * Same result as AudioInfoLoadedCallback when no track info is available: it removes dialog 3 and
 * shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev710560.app880775;

final class AudioInfoResetTask
    implements Runnable
{
    private final Audio454223 audio;
    private final AudioItem item;

    AudioInfoResetTask(Audio454223 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        // Here the playback state is saved before the fields change and before showingTrackInfo is
        // set.
        this.audio.savePlaybackState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
