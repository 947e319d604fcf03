/*
 * Does what the track info callback does with no lookup result, blanking artist, album, year and
 * shoutcast, except that playback state is saved before the fields change rather than after.
 */
package com.mivorio.dev710560.app880775;

// Shows the track info dialog with only the item's own title and description.
final class Audio454229$18 implements Runnable
{
    final Audio454229 owner;
	final AudioItem item;
    
	Audio454229$18(Audio454229 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.savePlaybackState();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";				
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
