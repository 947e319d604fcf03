package com.mivorio.dev710560.app880775;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
	/**
	 * The kinds a screen's track_types array names, in lower case: "asset" (a file in the
	 * playlist's asset folder), "file" (a path on the device), "url" (a file on a server),
	 * "stream" (a live stream) and "feed" (a podcast feed whose items become tracks).
	 */
	public enum Type {
		ASSET, FILE, URL, STREAM, FEED;

		public boolean isLive() {
			return this == STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same as no real track. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Type.FILE);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A file on a server, which can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == Type.URL;
	}

	/** The uri is a web address others can open. */
	public boolean hasShareableUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The same track: the same kind and uri. Either may be null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.type == b.type && a.uri != null && a.uri.equals(b.uri);
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
