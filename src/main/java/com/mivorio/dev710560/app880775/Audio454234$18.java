/*
 * Shows the track info dialog for one AudioItem with only its title and description, blanking the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev710560.app880775;

final class Audio454234$18 implements Runnable
{
	final Audio454234 owner;

	Audio454234$18(final Audio454234 owner, final AudioItem item_)
	{ 		this.owner = owner;
			item = item_;
		}
	
	final AudioItem item;

	@Override
	public final void run()
	{
		// Dialog ids: 3 is the menu dialog, 2 the track info dialog
		owner.removeDialog(3);
		owner.resetBlink();
		// Unlike Audio454234$17, state is saved here before the fields are filled and
		// showingTrackInfo is set.
		owner.savePlaylistState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
