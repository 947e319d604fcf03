package com.mivorio.dev710560.app880775;

/** The download cache's settings: the app keeps downloaded tracks, and downloads only what the user asks for. */
public class CacheSettings {
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Queued tracks are not downloaded by themselves. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
