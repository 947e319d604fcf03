/*
 * Listener for one metadata fetch tied to an owner and an AudioItem: a result is shown as that
 * item's track info, and a failure with NOT_A_STATUS_PAGE or NOT_A_STATUS_LINE stores the URL in
 * owner.lastFailedUrl.
 */
package com.mivorio.dev710560.app880775;

final class Audio454222$16 implements MetadataFetchTask.ResultListener {
	Audio454222$16 (Audio454222 owner, AudioItem trackInfoItem) {
		this.owner = owner;
		this.item = trackInfoItem;
	}

	final Audio454222 owner;
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata itemResult) {
		owner.showTrackInfo (item, itemResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Any other error code is ignored.
		switch (errorCode) {
			case MetadataFetchTask.NOT_A_STATUS_PAGE: // fall through
			case MetadataFetchTask.NOT_A_STATUS_LINE:
				owner.lastFailedUrl = url;
				break;
		}
	}
}
