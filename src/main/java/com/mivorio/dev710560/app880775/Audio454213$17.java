/*
 * Fills the activity's track-info fields for one item when track info arrives, then refreshes the
 * list, saves playback state and shows the info dialog.
 */
package com.mivorio.dev710560.app880775;

final class  Audio454213$17 implements TrackInfoCallback
{
	final Audio454213 audio;
	final AudioItem item;

	Audio454213$17(Audio454213 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo track_info)
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        if (track_info != null)
        {
            audio.trackInfoArtist = track_info.artist;
            audio.trackInfoAlbum = track_info.album;
            audio.trackInfoYear = track_info.year;
        } else
        {
            // A null result clears artist, album and year instead of leaving a previous track's
            // values.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        // Runs after every field is set, so the saved state holds this track's info.
        audio.savePlaybackState();
        audio.showDialog(2);
    }

}
