package com.mivorio.dev710560.app880775;

/** A live stream's status, from its server's status line: online, listeners, bitrate and song. */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	String songTitle = "";

	/** No status: the one object that stands for none, compared by reference. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
