/*
 * Sets up one audio screen on AudioActivity by passing its title, track arrays, row layout, asset
 * folder and manager class. The manager's loaded-playlist accessors are what the base class hands
 * over and reads back, and each track-info helper is built with this screen and the item.
 */
package com.mivorio.dev710560.app880775;

public class Audio454217 extends AudioActivity {
	public Audio454217() {
		// The folder string is prefixed to asset uris when their tags are read.
		super(R.string.Audio454217_activity_title, R.array.Audio454217_track_files, R.array.Audio454217_track_titles, R.array.Audio454217_track_descriptions,
				R.array.Audio454217_track_types, R.layout.audio_list_row_audio454217, "Audio454217/playlist_880775_710560_454217", Audio454217_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454217_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454217_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		return new MetadataResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new TrackInfoReceiver(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new EmptyTrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}
}
