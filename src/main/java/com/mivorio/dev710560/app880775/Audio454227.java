/*
 * Sets up one audio screen on AudioActivity by passing its title, track arrays, row layout, asset
 * folder and manager class, and links the base class to the manager's current playlist. Its live
 * listener records a stream's URL on NOT_A_STATUS_LINE or NOT_A_STATUS_PAGE errors.
 */
package com.mivorio.dev710560.app880775;

public class Audio454227 extends AudioActivity {
	public Audio454227() {
		super(R.string.Audio454227_activity_title, R.array.Audio454227_track_files, R.array.Audio454227_track_titles, R.array.Audio454227_track_descriptions,
				R.array.Audio454227_track_types, R.layout.audio_list_row_audio454227, "Audio454227/playlist_880775_710560_454227", Audio454227_PlaylistManager.class);
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio454227_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio454227_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected MetadataFetchTask.ResultListener createLiveListener(AudioItem item) {
		// Because of that recorded URL, lastFailedUrl makes later lookups of the same stream skip
		// the status fetch.
		return new Audio454227$16(this, item);
	}

	@Override
	protected TrackInfoCallback createTagCallback(AudioItem item) {
		return new TrackInfoListener(this, item);
	}

	@Override
	protected Runnable createFallback(AudioItem item) {
		return new ShowTrackInfoTask(this, item);
	}

	@Override
	protected Runnable createErrorRunnable() {
		return new TrackInfoErrorTask(this);
	}
}
