package com.mivorio.dev710560.app880775;

/**
 * On success, shows the received track data for the item. Only error codes -3 and -1 record the
 * path in lastFailedUrl; other codes leave it unchanged.
 */
final class Audio454212$16 implements MetadataFetchTask.ResultListener
{
  final Audio454212 activity;
  final AudioItem item;

  Audio454212$16(Audio454212 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * This is called if metadata is received.
   * @param track The details of the track obtained from the metadata. 
   */
  @Override
  public final void onResult(final TrackMetadata track)
  {
    activity.showTrackInfo(item, track);
  }
    
  /**
   * This is called if there is an error obtaining metadata.
   * @param errorCode The error code that arose in obtaining the data. 
   */
  @Override
  public final void onError(String url, int errorCode)
  {
    if ((errorCode == MetadataFetchTask.NOT_A_STATUS_LINE) ||
        (errorCode == MetadataFetchTask.NOT_A_STATUS_PAGE))
    {
      activity.lastFailedUrl = url;
    }
  }
}
