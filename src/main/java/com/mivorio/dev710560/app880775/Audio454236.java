/*
 * Sets up one audio screen on AudioActivity by passing its title, track arrays, row layout, asset
 * folder and manager class. It links the base class to the manager's current playlist, and each
 * track-info helper it returns is built with this screen and the item being looked up.
 */
package com.mivorio.dev710560.app880775;

public class Audio454236 extends AudioActivity {
	public Audio454236() {
		// The folder string is put in front of each asset track's uri when its tags are read.
		super(R.string.Audio454236_activity_title, R.array.Audio454236_track_files, R.array.Audio454236_track_titles, R.array.Audio454236_track_descriptions,
				R.array.Audio454236_track_types, R.layout.audio_list_row_audio454236, "Audio454236/playlist_880775_710560_454236", Audio454236_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454236_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454236_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		return new AudioTrackLoadListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new AudioInfoCallback(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new AudioStateResetRunnable(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new AudioInfoErrorRunnable(this);
	}
}
