/*
 * Sets up one audio screen on AudioActivity by passing its title, track arrays, row layout, asset
 * folder and manager class. The base class reaches the manager's playlist through its
 * last-playlist accessors, and it gets its four track-info helpers from the factory methods below.
 */
package com.mivorio.dev710560.app880775;

public class Audio454213 extends AudioActivity {
	public Audio454213() {
		// The folder string is prefixed to asset uris when their tags are read.
		super(R.string.Audio454213_activity_title, R.array.Audio454213_track_files, R.array.Audio454213_track_titles, R.array.Audio454213_track_descriptions,
				R.array.Audio454213_track_types, R.layout.audio_list_row_audio454213, "Audio454213/playlist_880775_710560_454213", Audio454213_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454213_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454213_PlaylistManager.getLastPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		return new Audio454213$16(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new Audio454213$17(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new Audio454213$18(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new Audio454213$19(this);
	}
}
