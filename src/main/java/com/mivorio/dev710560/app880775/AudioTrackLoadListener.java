package com.mivorio.dev710560.app880775;

final class AudioTrackLoadListener implements MetadataFetchTask.ResultListener {
  final AudioItem item;
  final Audio454236 owner;

  AudioTrackLoadListener(Audio454236 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata track) {
    owner.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 store the message in lastFailedUrl; all other codes are ignored.
    if ((code == MetadataFetchTask.NOT_A_STATUS_LINE) || (code == MetadataFetchTask.NOT_A_STATUS_PAGE)) {
      owner.lastFailedUrl = url;
    }
  }
}
