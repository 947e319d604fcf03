/*
 * Passes the result of a MetadataFetchTask for one AudioItem on to the activity's showTrackInfo;
 * an error only stores the failing URL in lastFailedUrl.
 */
package com.mivorio.dev710560.app880775;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
    final Audio454216 outer;
    final AudioItem item;

    TrackMetadataListener(Audio454216 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        //only codes -3 and -1 are remembered; other errors are ignored.
        switch (code) {
            // Both cases fall through to one body. Any other code leaves the switch with no
            // effect, so lastFailedUrl keeps its old value.
            case MetadataFetchTask.NOT_A_STATUS_LINE:
            case MetadataFetchTask.NOT_A_STATUS_PAGE: {
                outer.lastFailedUrl = url;
            }
        }
    }
}
