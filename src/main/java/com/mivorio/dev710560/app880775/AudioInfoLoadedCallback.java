/*
 * When track info arrives, it removes dialog 3, copies the item's title and description and the
 * returned artist, album and year into the activity, saves the playback state and shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class AudioInfoLoadedCallback
    implements TrackInfoCallback
{
    private final Audio454223 audio;
    private final AudioItem item;

    AudioInfoLoadedCallback(Audio454223 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so the dialog does not
        // show values left over from the previous track.
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshAdapter();
        // The flag is set and the state saved before showDialog(2), so the saved state records
        // that the track info is showing.
        this.audio.showingTrackInfo = true;
        this.audio.savePlaybackState();
        this.audio.showDialog(2);
    }
}
