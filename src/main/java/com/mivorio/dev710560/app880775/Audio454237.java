/*
 * Sets up one audio screen on AudioActivity by passing its title, track arrays, row layout, asset
 * folder and playlist manager class. It links the base class to the manager's current playlist and
 * supplies the four track-info helpers that the base class's lookUp uses.
 */
package com.mivorio.dev710560.app880775;

public class Audio454237 extends AudioActivity {
	public Audio454237() {
		// The folder string is prefixed to asset uris when their tags are read.
		super(R.string.Audio454237_activity_title, R.array.Audio454237_track_files, R.array.Audio454237_track_titles, R.array.Audio454237_track_descriptions,
				R.array.Audio454237_track_types, R.layout.audio_list_row_audio454237, "Audio454237/playlist_880775_710560_454237", Audio454237_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454237_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454237_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		return new Audio454237$16(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new Audio454237$17(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new Audio454237$18(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new Audio454237$19(this);
	}
}
