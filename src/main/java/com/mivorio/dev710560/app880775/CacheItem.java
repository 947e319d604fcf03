package com.mivorio.dev710560.app880775;

/** One entry of the download cache: the file a track's url was downloaded to, and its state. */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The file is kept in the cache. */
	public boolean cached;
	/** The path of the cached file. */
	public String fileName;
	public CacheState state = CacheState.NONE;
	/** Where playback resumes, in milliseconds. */
	public int value;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
