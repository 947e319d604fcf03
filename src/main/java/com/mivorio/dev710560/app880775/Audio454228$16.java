package com.mivorio.dev710560.app880775;

final class Audio454228$16 implements MetadataFetchTask.ResultListener {
    final Audio454228 audio;
    final AudioItem item;

    Audio454228$16(Audio454228 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata meta) {
        audio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the returned HTML in lastFailedUrl. Other codes are
        // ignored.
        if (code == MetadataFetchTask.NOT_A_STATUS_LINE || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            audio.lastFailedUrl = url;
        }
    }
}
