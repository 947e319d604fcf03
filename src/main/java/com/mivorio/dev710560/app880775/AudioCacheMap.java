package com.mivorio.dev710560.app880775;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The download cache's index: for each track url, the file it was downloaded to, whether the file
 * is kept, its state and where playback resumes. The files are kept in the device's music folder.
 */
public class AudioCacheMap {
	/** Told when the map deletes the file of an entry it replaced. */
	public interface EntryDeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheBinding.StatusListener statusListener;
	public EntryDeleteListener deleteListener;
	private final Map<String, CacheItem> entries = new LinkedHashMap<>();

	public AudioCacheMap(EntryDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The map has an entry for the url. */
	public synchronized boolean isDownloaded(String key) {
		return entries.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = entries.get(key);
		return item != null && item.cached && item.fileName != null;
	}

	public synchronized void setFlag(String key, boolean cached) {
		entry(key).cached = cached;
	}

	/** Sets the state, adding the entry if it is new, and tells the status listener. */
	public void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			entry(key).state = state;
		}
		CacheBinding.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized String getPath(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item.fileName : null;
	}

	public synchronized void setPath(String key, String path) {
		entry(key).fileName = path;
	}

	public synchronized void setValue(String key, int value) {
		entry(key).value = value;
	}

	/** The entry of the url, or an empty one. */
	public synchronized CacheItem getEntry(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
	}

	/** A path in the cache folder that no file and no entry has yet, named after the url's file. */
	public synchronized String newPath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || hasPath(file.getAbsolutePath()); i++) {
			file = new File(getDirectory(), i + "-" + name);
		}
		return file.getAbsolutePath();
	}

	private boolean hasPath(String path) {
		for (CacheItem item : entries.values()) {
			if (path.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the other map's entries over this one's. Where that replaces a kept file with
	 * another, the replaced file is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.entries);
		}
		for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
			CacheItem replaced;
			synchronized (this) {
				replaced = entries.put(entry.getKey(), entry.getValue());
			}
			if (replaced != null && replaced.cached && replaced.fileName != null && !replaced.fileName.equals(entry.getValue().fileName)) {
				boolean deleted = new File(replaced.fileName).delete();
				if (deleteListener != null) {
					deleteListener.onDeleteResult(entry.getKey(), replaced.fileName, deleted);
				}
			}
		}
	}

	private CacheItem entry(String key) {
		CacheItem item = entries.get(key);
		if (item == null) {
			item = new CacheItem();
			item.state = CacheItem.CacheState.QUEUED;
			entries.put(key, item);
		}
		return item;
	}

	/** Writes the map to the app-private index file. */
	synchronized void write(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
					.put("state", item.state.name()).put("value", item.value));
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/** The map of an app-private index file; a missing file throws FileNotFoundException. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (Scanner in = new Scanner(context.openFileInput(filename), "UTF-8")) {
			JSONObject json = new JSONObject(in.useDelimiter("\\A").hasNext() ? in.next() : "{}");
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.cached = entry.getBoolean("cached");
				item.fileName = entry.optString("fileName", null);
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.value = entry.getInt("value");
				map.entries.put(key, item);
			}
		}
		return map;
	}
}
