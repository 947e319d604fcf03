/*
 * Sets up one audio screen on top of AudioActivity by passing its title, track arrays, row layout,
 * asset folder and playlist manager class to the base constructor. It links the base class to the
 * manager's current playlist and supplies the four track-info helpers that lookUp uses.
 */
package com.mivorio.dev710560.app880775;

public class Audio454212 extends AudioActivity {
	public Audio454212() {
		// The asset folder string is put in front of each asset track's uri when its tags are
		// read. Its manager class also receives this screen's LOAD and EXPAND intents.
		super(R.string.Audio454212_activity_title, R.array.Audio454212_track_files, R.array.Audio454212_track_titles, R.array.Audio454212_track_descriptions,
				R.array.Audio454212_track_types, R.layout.audio_list_row_audio454212, "Audio454212/playlist_880775_710560_454212", Audio454212_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454212_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454212_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		return new Audio454212$16(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new Audio454212$17(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new Audio454212$18(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new Audio454212$19(this);
	}
}
