/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * opens the track's audio with open, copies it into a new media-store entry, and then broadcasts
 * the outcome inside the app. A null or live item, and any IOException or RuntimeException along
 * the way, ends in the ERROR broadcast with the exception's text.
 */
package com.mivorio.dev710560.app880775;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track (AUDIO_ITEM; an asset is named in AUDIO_FOLDER) as the device's ringtone,
 * notification sound or alarm (RINGTONE_TYPE, a RingtoneManager type): copies its audio into the
 * shared folder for that type, adds it to the media store as such, makes it the default, and
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and action name is this prefix plus its own name, so senders and receivers must
	 * build the same strings.
	 */
	private static final String PREFIX = "com.mivorio.dev710560.app880775.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the track becomes the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// A missing or live item is turned into an IOException so that it takes the same ERROR
			// path as a failed copy.
			if (item == null || item.type.isLive()) {
				throw new IOException("not a track: " + (item != null ? item.uri : null));
			}
			// Alarm and notification types get their own shared folders; every other type value
			// falls to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The file is named after the last segment of the track's uri, e.g. .../tone.mp3 gives
			// tone.mp3; the MIME type guessed from that name is null for an unknown extension.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Each flag is true only when the type equals it.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			try (InputStream in = open(item, folder)) {
				OutputStream out;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The media store makes the file in the type's shared folder.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					// From Android Q on, the media store creates the file under this relative
					// folder, and the copy writes through the entry's uri.
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = getContentResolver().openOutputStream(uri);
				} else {
					// Before Android Q the app creates the file itself in the public folder, and
					// DATA records its absolute path for the media-store entry.
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File file = new File(dir, name);
					out = new FileOutputStream(file);
					// If the insert throws, the stream already open on the new file is closed
					// here, because the try-with-resources below never gets to own it.
					try {
						values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
						uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					} catch (RuntimeException e) {
						out.close();
						throw e;
					}
				}
				// The output from either branch is closed here whether or not the copy fails; the
				// input is closed by the enclosing try.
				try (OutputStream copy = out) {
					byte[] buffer = new byte[8192];
					// Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
					// stream.
					for (int n; (n = in.read(buffer)) > 0; ) {
						copy.write(buffer, 0, n);
					}
				}
			}
			// The entry becomes the default for the type only after the copy has finished, so a
			// failed copy leaves the old default in place.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// The message is the exception's toString, its class name and message, under a key
			// outside this service's prefix.
			result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE", e.toString());
		}
		// Both results carry CATEGORY_DEFAULT, and only receivers registered through
		// LocalBroadcastManager in this process get them.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The track's audio: an asset in the folder, a file, or a download. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset's uri is a path inside the assets, prefixed by the folder when one is
			// given, e.g. sounds and bell.mp3 open sounds/bell.mp3.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		if (item.type == AudioItem.Type.FILE) {
			// A FILE item's uri is used directly as a filesystem path.
			return new FileInputStream(item.uri);
		}
		// Any other item is read from the connection that HttpHelper opens for its uri.
		return HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
	}
}
