package con.tube.video.download.play;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: where it is (uri), how it is shown, and its kind.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track. An ASSET uri is a file name under assets/, a FILE uri a path on the
	 * device, a REMOTE_FILE or LIVE_STREAM uri an http URL.
	 */
	public enum Type {
		ASSET, FILE, REMOTE_FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.FILE);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isCacheable() {
		return type == Type.REMOTE_FILE;
	}

	public boolean isRemote() {
		return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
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
