/*
 * Fallback run when no track info is available: it closes dialog 3 and stops the blink, fills only
 * title and description while blanking the other fields, then opens dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454218$18 implements Runnable
{
	final Audio454218 activity;
	final com.mivorio.dev710560.app880775.AudioItem audioItem;

	Audio454218$18(Audio454218 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.savePlaybackState();

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshAdapter();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
