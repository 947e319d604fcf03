package com.mivorio.dev710560.app880775;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache index file (FILENAME) into a map, registers it with AudioCacheService under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev710560.app880775.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
