/*
 * A value type for one playlist episode: its address, display fields, date string, length and
 * source kind. It is stored as JSON through toJson and fromJson and passed as a Parcel in the
 * service's broadcasts. For playback, identity is the uri alone (isSameAs and hashCode), while
 * equals also compares every display field and the type.
 */
package com.mivorio.dev476632.app488047;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One episode of a playlist. uri is its address: a web address for remote files and streams, a
 * file path for local files, and a path under the playlist's folder for assets.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an item's audio comes from. The track type values of a podcast's data are these names.
     */
    public enum ItemType {
        /**
         * Constants are stored by name() in JSON and parcels, so renaming one stops saved data
         * from being read.
         */
        REMOTE_FILE,
        LIVE_STREAM,
        LOCAL_FILE,
        ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String subtitle;
    /** As the feed wrote it, for DateParser. */
    String date;
    /** Seconds. */
    int duration;
    /**
     * REMOTE_FILE only until fromJson or the parcel creator sets the stored type.
     */
    ItemType type = ItemType.REMOTE_FILE;

    AudioItem() {
    }

    /**
     * An item with no uri: it is the same as no real item.
     */
    static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Either may be null; two nulls are the same.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true, but two empty items are not the same, because an
        // item with a null uri is never the same as anything, itself included.
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * The same episode: the same address. Other fields may differ, for example after a reload.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    boolean isRemote() {
        // Both remote kinds play from their address when the cache holds no copy.
        return type == ItemType.REMOTE_FILE || type == ItemType.LIVE_STREAM;
    }

    /**
     * Only a remote file can be copied into the cache; a live stream has no end.
     */
    boolean isDownloadable() {
        return type == ItemType.REMOTE_FILE;
    }

    boolean isLocalFile() {
        return type == ItemType.LOCAL_FILE;
    }

    boolean isAsset() {
        return type == ItemType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two loads of an episode whose title changed are not equal
        // even though isSameAs holds.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(subtitle, other.subtitle)
                && ObjectUtils.equal(date, other.date) && duration == other.duration && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed; equal items always share a uri, so the hash stays consistent
        // with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null fields are left out, and
        // fromJson's optString fallbacks bring them back as null.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("subtitle", subtitle).put("date", date)
                .put("duration", duration).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem();
        item.uri = json.optString("uri", null);
        item.title = json.optString("title", null);
        item.description = json.optString("description", null);
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.subtitle = json.optString("subtitle", null);
        item.date = json.optString("date", null);
        // A missing duration reads as 0.
        item.duration = json.optInt("duration");
        // type is required: a missing key throws JSONException, and a name that matches no
        // ItemType throws IllegalArgumentException.
        item.type = ItemType.valueOf(json.getString("type"));
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order,
        // so adding a field means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(subtitle);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.subtitle = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            // The type travels by name, as in the JSON form.
            item.type = ItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
