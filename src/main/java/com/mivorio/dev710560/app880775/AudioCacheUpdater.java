package com.mivorio.dev710560.app880775;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download (KEY downloaded to PATH) in the index of another cache file
 * (AUDIO_CACHE_FILENAME), registered or read from disk, saves that file, in the foreground, and
 * broadcasts SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.mivorio.dev710560.app880775.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startForeground(this);
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
		broadcast.putExtras(intent);
		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
		} catch (Exception e) {
			e.printStackTrace();
			broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR").putExtra(PREFIX + "extra.KEY", key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
