/*
 * Holds a fixed identity (uri, title, description, source) plus package-visible details that
 * same-package code fills in later; for example, AudioService sets duration once a track is
 * prepared. AudioService uses the source type to choose how to load the item: an asset, a cached
 * or streamed remote file, a local path, or a live stream. Two items count as the same by uri and
 * title, not by object identity.
 */
package com.selrelio.jibreen.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: where its audio is, its title and description, and the optional
 * details a saved playlist file carries. Parcelable, so it travels in Intents and Bundles.
 */
public class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	private final SourceType source;
	/**
	 * These fields are package-private and mutable, so code in this package sets them after
	 * construction.
	 */
	String album;
	String artist;
	String attributeTo;
	String date;
	/** In seconds. */
	int duration;
	boolean excluded;

	public AudioItem(String uri, String title, String description, SourceType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		String sourceName = in.readString();
		// A null source is written as a null name, so it is read back as null instead of being
		// passed to valueOf.
		source = (sourceName == null) ? null : SourceType.valueOf(sourceName);
		album = in.readString();
		artist = in.readString();
		attributeTo = in.readString();
		date = in.readString();
		duration = in.readInt();
		excluded = in.readInt() != 0;
	}

	public String getUri() { return uri; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getAlbum() { return album; }
	public String getArtist() { return artist; }
	public String getAttributeTo() { return attributeTo; }
	public String getPubDate() { return date; }
	public int getDuration() { return duration; }
	public SourceType getSource() { return source; }
	public boolean isExcluded() { return excluded; }
	/**
	 * Only REMOTE items can be downloaded; LIVE counts as remote but not as downloadable.
	 */
	public boolean isDownloadable() { return source == SourceType.REMOTE; }
	public boolean isAsset() { return source == SourceType.ASSET; }
	/** A file on this device, given by its path. */
	public boolean isLocal() { return source == SourceType.LOCAL; }
	public boolean isRemote() { return source == SourceType.REMOTE || source == SourceType.LIVE; }
	public boolean isLive() { return source == SourceType.LIVE; }

	/** True when the other item is non-null and has the same uri and title. */
	public boolean isSameItem(AudioItem other) {
		// Description and source are not compared, so items with equal uri and title match even
		// when they differ otherwise.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	/** True when both are null, or they are the same item. */
	public static boolean areEqual(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.isSameItem(b);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the Parcel constructor exactly, field for field.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source == null ? null : source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(attributeTo);
		out.writeString(date);
		out.writeInt(duration);
		out.writeInt(excluded ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
