/*
 * Receives the result of a metadata fetch for one audio item. A result is passed together with
 * that item to the owner's showTrackInfo, and an error records the failing URL on the owner only
 * for the two checked statuses.
 */
package com.mivorio.dev710560.app880775;

final class AudioDownloadListener implements MetadataFetchTask.ResultListener {

	final AudioItem audioItem;
	final Audio454214 owner;

	AudioDownloadListener(Audio454214 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int status) {
		// Only the statuses -3 and -1 carry a message worth keeping.
		if (status == MetadataFetchTask.NOT_A_STATUS_LINE || status == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			owner.lastFailedUrl = url;
		}
	}
}
