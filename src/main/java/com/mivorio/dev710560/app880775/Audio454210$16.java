/*
 * Passes fetched track metadata to the owner's showTrackInfo for the item this listener was built
 * with, and records failed URLs.
 */
package com.mivorio.dev710560.app880775;

final class Audio454210$16 implements MetadataFetchTask.ResultListener {
	final Audio454210 owner;
	final AudioItem item;

	Audio454210$16(Audio454210 owner, AudioItem item){
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
	    owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
	    // Only these two codes store the URL; any other error code is ignored.
	    if ((code == MetadataFetchTask.NOT_A_STATUS_LINE) ||
	            (code == MetadataFetchTask.NOT_A_STATUS_PAGE)) {
	        owner.lastFailedUrl = url;
	    }
	}
}
