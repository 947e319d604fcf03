package com.mivorio.dev710560.app880775;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks, the one playing, and the order they play in: in the list's order, or in a
 * shuffled order when shuffleMode is SHUFFLE; repeatMode says what follows the last track.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** How the playlist came to be: built from the screen's resources. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked, or the track before ended. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/** The playlist's identity: the screen's class name. */
	public String id;
	/** The asset folder that asset tracks are named in. */
	public String folder;
	public String title;
	public String description;
	public String author;
	public String artist;
	public String album;
	public String genre;
	public String category;
	public String copyright;
	public String imageUrl;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** The shuffled play order: indexes into items. */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	/** True when the screen's tracks include a feed, which its playlist manager expands. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		for (String type : context.getResources().getStringArray(trackTypesRes)) {
			if (typeOf(type) == AudioItem.Type.FEED) {
				return true;
			}
		}
		return false;
	}

	private static AudioItem.Type typeOf(String name) {
		return AudioItem.Type.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The item indexes in the order they play. */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size()) {
			return order;
		}
		List<Integer> sequence = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Moves to the track after the current one in play order and returns whether it moved. After
	 * the last track comes the first with repeat ALL_TRACKS, else nothing; a track that ended
	 * plays again with ONE_TRACK.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(currentIndex);
		if (position + 1 < sequence.size()) {
			currentIndex = sequence.get(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence.get(0);
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the track before the current one in play order; before the first comes the last with repeat ALL_TRACKS. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = sequence.get(position - 1);
		} else if (position < 0) {
			currentIndex = sequence.get(0);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence.get(sequence.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (order.remove((Integer) currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	/** The same screen's playlist. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very list, or one with the same tracks playing in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		List<Integer> mine = playOrder();
		List<Integer> theirs = other.playOrder();
		for (int i = 0; i < mine.size(); i++) {
			if (!AudioItem.areSame(items.get(mine.get(i)), other.items.get(theirs.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist: a screen builds it from its resource arrays (addTracks), its playlist
	 * manager from the arrays it is given (expand), where each feed becomes the tracks of its items.
	 */
	public static class PlaylistExpander {
		public String id;
		/** The asset folder, which becomes the playlist's folder. */
		public String path;
		public String title;
		public String description;
		public String author;
		public String artist;
		public String album;
		public String genre;
		public String category;
		public String copyright;
		public String imageUrl;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Adds the tracks the arrays name, fetching each feed's items; a feed that can't be read fails the whole. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			pending = false;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = typeOf(trackTypes[i]);
					if (type == AudioItem.Type.FEED) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** Adds a track for each item of the RSS feed: its title, description and enclosure. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem item = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if (tag.equals("item")) {
							item = new AudioItem(null, null, null, AudioItem.Type.URL);
						} else if (item != null && tag.equals("title")) {
							item.title = parser.nextText().trim();
						} else if (item != null && tag.equals("description")) {
							item.description = parser.nextText().trim();
						} else if (item != null && tag.equals("enclosure")) {
							item.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
						if (item.uri != null) {
							items.add(item);
						}
						item = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = path;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.category = category;
			playlist.copyright = copyright;
			playlist.imageUrl = imageUrl;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/** Saves a playlist to an app-private json file with the time of saving, and loads it back. */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, FAILED, DONE, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in epoch milliseconds. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its time of saving; a file that isn't there throws FileNotFoundException. */
		public void load(Context context, String fileName) throws IOException {
			if (!start()) {
				return;
			}
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				finish(LoaderState.RUNNING);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
			} catch (IOException e) {
				// A file that can't be read is reported by the exception, not as a failed read.
				finish(LoaderState.DONE);
				throw e;
			}
		}

		/** The playlist of the file load() read. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.folder = json.optString("folder", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.artist = json.optString("artist", null);
				result.album = json.optString("album", null);
				result.genre = json.optString("genre", null);
				result.category = json.optString("category", null);
				result.copyright = json.optString("copyright", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				if (result.shuffleMode == ShuffleMode.SHUFFLE) {
					result.shuffle();
				}
				finish(LoaderState.DONE);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.FAILED);
				throw new IOException("not a playlist file", e);
			}
		}

		/** Writes the playlist with the time now. */
		public void save(Context context, String fileName) throws IOException {
			if (!start()) {
				return;
			}
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("folder", playlist.folder);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("artist", playlist.artist);
				out.put("album", playlist.album);
				out.put("genre", playlist.genre);
				out.put("category", playlist.category);
				out.put("copyright", playlist.copyright);
				out.put("imageUrl", playlist.imageUrl);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				out.put("tracks", tracks);
				try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					file.write(out.toString().getBytes("UTF-8"));
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** Starts unless cancelled already. */
		private synchronized boolean start() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		/** Ends in the state given unless cancelled meanwhile. */
		private synchronized void finish(LoaderState end) {
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
