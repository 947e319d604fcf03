package com.mivorio.dev710560.app880775;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under FILENAME to that index file, in the
 * foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.mivorio.dev710560.app880775.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification a cache service started in the foreground shows while it works. */
	static void startForeground(IntentService service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(service.getString(R.string.saving_downloads))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String result = "SAVED";
		try {
			map.write(this, filename);
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
