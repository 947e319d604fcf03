package com.mivorio.dev710560.app880775;

final class Audio454226$16 implements MetadataFetchTask.ResultListener {
	final Audio454226 activity;
	private final AudioItem item;

	Audio454226$16(Audio454226 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		this.activity.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only failure codes -3 and -1 record the URL in lastFailedUrl; any other code is dropped.
		if (code == MetadataFetchTask.NOT_A_STATUS_LINE || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			this.activity.lastFailedUrl = url;
		}
	}
}
