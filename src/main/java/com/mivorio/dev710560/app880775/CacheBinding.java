package com.mivorio.dev710560.app880775;

/** What a bound client holds of the download cache (AudioCacheService). */
public interface CacheBinding {
	/** Told of every change of a cached item's state. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
