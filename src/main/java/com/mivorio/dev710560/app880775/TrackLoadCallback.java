package com.mivorio.dev710560.app880775;

/**
 * Receives the result of fetching the metadata of a track.
 */
final class TrackLoadCallback implements MetadataFetchTask.ResultListener {
	private final Audio454221 owner;
	private final AudioItem item;

	TrackLoadCallback(final Audio454221 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -3 and -1 keep the text as lastFailedUrl. Any other error code is ignored.
		switch (errorCode) {
			case MetadataFetchTask.NOT_A_STATUS_LINE:
			case MetadataFetchTask.NOT_A_STATUS_PAGE:
				owner.lastFailedUrl = url;
				break;
	
			default:
				break;
		}		
	}

}
