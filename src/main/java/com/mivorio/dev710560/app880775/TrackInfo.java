package com.mivorio.dev710560.app880775;

import android.media.MediaMetadataRetriever;

/** A track's tags: artist, album, year and genre, each null when the file has none. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
	public String genre;

	/** The tags of the retriever's data source. */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}
}
