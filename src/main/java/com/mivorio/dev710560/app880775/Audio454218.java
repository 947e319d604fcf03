/*
 * Sets up one audio screen on AudioActivity by passing its title, track arrays, row layout, asset
 * folder and playlist manager class. It links the base class to the manager's current playlist and
 * supplies the four track-info helpers that the base class's lookUp uses.
 */
package com.mivorio.dev710560.app880775;

public class Audio454218 extends AudioActivity {
	public Audio454218() {
		// The folder string is prefixed to asset uris when their tags are read.
		super(R.string.Audio454218_activity_title, R.array.Audio454218_track_files, R.array.Audio454218_track_titles, R.array.Audio454218_track_descriptions,
				R.array.Audio454218_track_types, R.layout.audio_list_row_audio454218, "Audio454218/playlist_880775_710560_454218", Audio454218_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454218_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454218_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		return new Audio454218$16(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new Audio454218$17(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new Audio454218$18(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new Audio454218$19(this);
	}
}
