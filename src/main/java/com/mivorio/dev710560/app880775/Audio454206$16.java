/*
 * Passes the result of a metadata fetch for one AudioItem to the activity: a success is shown
 * through showTrackInfo for that item, and some error codes store the failing URL in
 * lastFailedUrl.
 */
package com.mivorio.dev710560.app880775;

final class Audio454206$16 implements MetadataFetchTask.ResultListener
	{
		final Audio454206 activity;
		final AudioItem item;
		
		Audio454206$16(final Audio454206 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onResult(final TrackMetadata trackMetadata)
		{
			activity.showTrackInfo(item, trackMetadata);
		}

		@Override
		public final void onError(String url, final int code)
		{
			// Only codes -3 and -1 keep the message in lastFailedUrl; all other codes are ignored.
			switch (code)
			{
				case MetadataFetchTask.NOT_A_STATUS_LINE:
				case MetadataFetchTask.NOT_A_STATUS_PAGE:
					activity.lastFailedUrl = url;
					break;
				default:
					break;
			}
		}
	}
