/*
 * Handles the result of a metadata fetch for one item. On success it shows the track info. On the
 * NOT_A_STATUS_LINE or NOT_A_STATUS_PAGE error codes it stores the URL in lastFailedUrl. Any other
 * code is ignored.
 */
package com.mivorio.dev710560.app880775;

final class Audio454225$16 implements MetadataFetchTask.ResultListener {
	final Audio454225 activity;
	final AudioItem item;
	Audio454225$16(final Audio454225 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(final String url, final int statusCode) {
		switch (statusCode) {
			case MetadataFetchTask.NOT_A_STATUS_LINE:
			case MetadataFetchTask.NOT_A_STATUS_PAGE:
				this.activity.lastFailedUrl = url;
				break;
		}
	}
}
