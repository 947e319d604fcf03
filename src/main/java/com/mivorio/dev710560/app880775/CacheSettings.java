package com.mivorio.dev710560.app880775;

/** The download cache's settings: the app keeps downloaded tracks. */
public class CacheSettings {
	public static boolean isCacheEnabled() {
		return true;
	}
}
