/*
 * Holds one track's address, texts and player type, and decides from the url whether the track is
 * an asset, an address to show or an http(s) download to cache. isSameTrack compares two tracks by
 * their normalized url. writeToParcel and CREATOR handle the seven fields in the same order, with
 * the player type stored as its enum name.
 */
package quavonix.goth.radio.ws;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A url without a scheme names a file in the app's assets, relative to
 * the playlist's folder.
 */
public class AudioItem implements Parcelable {
	public String url;
	public String trackTitle;
	public String description;
	public PlayerType playerType;
	public String trackArtist;
	public String trackAlbum;
	public String trackYear;

	/**
	 * none() returns this one shared object each time, so a change to its public fields would be
	 * seen by every caller.
	 */
	private static final AudioItem NONE = new AudioItem("", "", "", PlayerType.STREAM);

	public AudioItem(String url, String trackTitle, String description, PlayerType playerType) {
		this.url = url;
		this.trackTitle = trackTitle;
		this.description = description;
		this.playerType = playerType;
	}

	public static AudioItem none() {
		return NONE;
	}

	public boolean isAsset() {
		// A null or empty url is neither an asset nor a shown address.
		return url != null && url.length() > 0 && ! url.contains("://");
	}

	// An asset's name means nothing outside the app, so only a real address is shown or shared.
	public boolean showsUrl() {
		return url != null && url.contains("://");
	}

	public boolean isCacheable() {
		return ! playerType.isLive() && url != null &&
				(url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * Trims the address and drops a trailing slash, so "http://host/a/" and "http://host/a" name
	 * one track.
	 */
	public static String normalizeUrl(String url) {
		String result = (url == null ? "" : url.trim());
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Unlike equals, this ignores case and every field but the url; null on either side gives
		// false.
		return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ( ! (o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(trackTitle, other.trackTitle) &&
				ObjectUtils.equal(description, other.description) && playerType == other.playerType &&
				ObjectUtils.equal(trackArtist, other.trackArtist) && ObjectUtils.equal(trackAlbum, other.trackAlbum) &&
				ObjectUtils.equal(trackYear, other.trackYear);
	}

	@Override
	public int hashCode() {
		// Hashing only the url stays consistent with equals, since equal items have equal urls.
		return (url == null ? 0 : url.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(trackTitle);
		out.writeString(description);
		// The name lets createFromParcel rebuild the enum with valueOf.
		out.writeString(playerType.name());
		out.writeString(trackArtist);
		out.writeString(trackAlbum);
		out.writeString(trackYear);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads follow the order of
			// writeToParcel.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					PlayerType.valueOf(in.readString()));
			item.trackArtist = in.readString();
			item.trackAlbum = in.readString();
			item.trackYear = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
} // AudioItem
