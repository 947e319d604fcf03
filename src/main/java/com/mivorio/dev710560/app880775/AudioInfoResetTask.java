package com.mivorio.dev710560.app880775;

/**
 * Shows track info without loaded details. Only title and description come from the item; the
 * other fields are blanked.
 */
final class AudioInfoResetTask
    implements Runnable
{
    private final Audio454223 audio;
    private final AudioItem item;

    AudioInfoResetTask(Audio454223 paramAudio454223, AudioItem paramAudioItem)
    {
        this.audio = paramAudio454223;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio454223.clearTrackInfoRequest(this.audio);
        // Here the dialog is reset before the fields are filled, unlike in
        // AudioInfoLoadedCallback.
        Audio454223.resetTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio454223.updateTrackInfoDetails(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
