/*
 * Sets up one audio screen on AudioActivity from its title, track arrays, row layout, asset folder
 * and manager class. It links the base class to the manager's current playlist, and each
 * track-info helper it returns is built with this screen and the item being looked up.
 */
package com.mivorio.dev710560.app880775;

public class Audio454214 extends AudioActivity {
	public Audio454214() {
		// The folder string is put in front of each asset track's uri when its tags are read.
		super(R.string.Audio454214_activity_title, R.array.Audio454214_track_files, R.array.Audio454214_track_titles, R.array.Audio454214_track_descriptions,
				R.array.Audio454214_track_types, R.layout.audio_list_row_audio454214, "Audio454214/playlist_880775_710560_454214", Audio454214_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454214_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454214_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		return new AudioDownloadListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new AudioTrackCallback(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new AudioTrackRunnable(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}
}
