/*
 * Keeps an ordered list of AudioItems with a current index that is -1 or inside the list, and
 * moves that index for previous and next according to the repeat mode. A playlist is built in one
 * of three ways: PlaylistBuilder reads a screen's asset or fills items from parallel arrays,
 * PlaylistLoader reads a saved file on a worker thread, and the Playlist(PlaylistLoader, Context)
 * constructor copies the loaded result. Both reading paths go through read, and saving goes
 * through toJson. The builder and loader states are volatile because the main thread sets them
 * while the worker checks them between items.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes in order, with the index of the current one. A playlist is saved as JSON:
 * its fields, "items" (one object per AudioItem) and "savedAtMillis". A screen's playlist asset,
 * such as Podcast13433/podcast_playlist_0, has the same form and says with "expandable" whether the
 * episodes come from the podcast's data arrays instead of from the asset itself.
 */
public class Playlist {

    public enum PlaylistType {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the current track moves on: a user's request, or the end of the track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Only id decides isSameAs, so a playlist with a null id is the same as nothing but itself.
     */
    String id;
    String title;
    String author;
    String imageUrl;
    String description;
    String link;
    PlaylistType type = PlaylistType.MANUAL;
    /** The asset the playlist was built from. */
    String sourcePath;
    /** The asset folder that asset items are opened from. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    String detailActivityClassName;
    /**
     * A screen whose class name contains this id may show the playlist. Never null.
     */
    String ownerId = "";
    /**
     * The audio service's state, kept here by the service that holds this playlist.
     */
    volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Kept at -1 or at a valid index by setCurrentIndex and the move methods. It is volatile, so a
     * read on another thread sees the latest move.
     */
    private volatile int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that loader has just loaded.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist is set only once load has got past savedAtMillis; if load failed before
        // that, it is null and this throws NullPointerException. After a cancel it holds only the
        // items read so far.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        author = loaded.author;
        imageUrl = loaded.imageUrl;
        description = loaded.description;
        link = loaded.link;
        type = loaded.type;
        sourcePath = loaded.sourcePath;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // The list object is shared, not copied, so adding to one playlist's items also changes
        // the other's.
        items = loaded.items;
        detailActivityClassName = loaded.detailActivityClassName;
        ownerId = loaded.ownerId;
        currentIndex = loaded.currentIndex;
    }

    static Playlist empty() {
        return new Playlist();
    }

    /**
     * A screen's playlist asset lies in a folder named after the screen's class, so the screen
     * passed here finds its own.
     */
    static boolean isExpandable(Context context) {
        // Example: a screen of class PodcastScreen reads the asset
        // PodcastScreen/podcast_playlist_0. A missing asset, bad JSON or an absent key gives
        // false.
        String assetPath = context.getClass().getSimpleName() + "/podcast_playlist_0";
        try {
            return new JSONObject(readText(context.getAssets().open(assetPath))).optBoolean("expandable");
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    int size() {
        return items.size();
    }

    /**
     * Null for an index outside the playlist.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when there is no current item.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the playlist is ignored.
     */
    void setCurrentIndex(int index) {
        // The index is checked against the current size, so setting it before the items are added
        // has no effect.
        if (isValidIndex(index))
            currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrent(int index) {
        return currentIndex == index;
    }

    /**
     * -1 when no item has this uri.
     */
    int indexOf(String uri) {
        for (int i = 0, n = items.size(); i < n; ++i) {
            // When uris repeat, the first match wins. A null uri matches an item whose uri is
            // null.
            if (ObjectUtils.equal(uri, items.get(i).uri))
                return i;
        }
        return -1;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same playlist, perhaps another copy of it: the same id. Items, modes, state and current
     * index may differ.
     */
    boolean isSameAs(Playlist other) {
        // Two playlists without ids are the same only when they are one object.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * Returns false, leaving the index as it was, at the first item unless all tracks repeat.
     */
    boolean moveToPrevious() {
        // Example: with 3 items at index 0 and ALL_TRACKS, the index wraps to 2. It also wraps
        // from -1, since -2 is below 0.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
                return false;
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * A track that ended is played again when one track repeats. Otherwise the next item becomes
     * current; past the last one that is the first when all tracks repeat, and else nothing moves
     * and false is returned.
     */
    boolean moveToNext(AdvanceReason reason) {
        // A manual skip under ONE_TRACK still advances. An ended track stays current, and true is
        // returned only if there is a current item.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        // With no current item (-1), the next index is 0, so a fresh playlist starts at its first
        // item.
        int index = currentIndex + 1;
        // Example: 3 items at index 2 give false under OFF and move to index 0 under ALL_TRACKS.
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
                return false;
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    private void read(JSONObject json, PlaylistLoader loader) throws JSONException {
        // With a null fallback, optString gives null for a missing key, which matches toJson
        // leaving null fields out.
        id = json.optString("id", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        imageUrl = json.optString("imageUrl", null);
        description = json.optString("description", null);
        link = json.optString("link", null);
        // The current value serves as the fallback, so a missing key keeps the default. An unknown
        // name makes valueOf throw IllegalArgumentException, which PlaylistLoader.load catches.
        type = PlaylistType.valueOf(json.optString("type", type.name()));
        sourcePath = json.optString("sourcePath", null);
        folder = json.optString("folder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        detailActivityClassName = json.optString("detailActivityClassName", null);
        ownerId = json.optString("ownerId", "");
        // "items" is required; without it getJSONArray throws JSONException. The items are
        // appended to whatever the list already holds.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0, n = array.length(); i < n; ++i) {
            // A cancel returns at once, leaving the items read so far and currentIndex unset.
            if (loader != null && loader.isCancelled())
                return;
            items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        // Set only after all items are in, so the saved index passes the range check. An index
        // past the list, such as 5 with 3 items, leaves -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
            array.put(item.toJson());
        // Android's JSONObject.put with a null value removes the key, so null fields are absent
        // from the saved text. playbackState is not written.
        return new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("imageUrl", imageUrl).put("description", description).put("link", link)
                .put("type", type.name()).put("sourcePath", sourcePath).put("folder", folder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("detailActivityClassName", detailActivityClassName).put("ownerId", ownerId)
                .put("items", array).put("currentIndex", currentIndex);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reading everything before decoding keeps a multi-byte UTF-8 character whole when it
            // spans two reads.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Closes the given stream in every case, so callers pass a freshly opened stream and
            // need not close it.
            in.close();
        }
    }

    /**
     * Builds a playlist from a screen's asset (load), or from a podcast's data arrays (addTracks),
     * which the playlist manager calls expanding.
     */
    static class PlaylistBuilder {

        enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        /**
         * Must be set before load, which opens it. build writes it into the playlist as
         * sourcePath.
         */
        String assetPath;
        Playlist.PlaylistType type = PlaylistType.MANUAL;
        Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = RepeatMode.OFF;
        String detailActivityClassName;
        String author;
        String imageUrl;
        String description;
        String link;
        /**
         * Read by the manager's main thread while addTracks runs on its worker.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * The playlist being built. build returns this same object, so later calls on the builder
         * still change it.
         */
        private final Playlist playlist = new Playlist();

        /**
         * Leaves id and title null unless load reads them from the asset.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Reads the asset at assetPath. A missing or unreadable asset leaves the builder as it was.
         */
        PlaylistBuilder load(Context context) {
            try {
                // read replaces id and title with the asset's, or with null when it has none,
                // including any passed to the constructor.
                playlist.read(new JSONObject(readText(context.getAssets().open(assetPath))), null);
                // Copied into the builder because build writes these fields back from the builder,
                // and without the copy it would clear them. The asset's type and modes are not
                // copied, so build replaces them with the builder's.
                author = playlist.author;
                imageUrl = playlist.imageUrl;
                description = playlist.description;
                link = playlist.link;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * The arrays run in parallel: item i has address fileNames[i], and trackTypeValues[i] names
         * its AudioItem.ItemType. A cancel stops adding at the next item.
         */
        PlaylistBuilder addTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypeValues) {
            state = ExpanderState.RUNNING;
            // Every array must be at least as long as fileNames; a shorter one throws
            // ArrayIndexOutOfBoundsException. An unknown type name throws IllegalArgumentException
            // from valueOf.
            for (int i = 0; i < fileNames.length; ++i) {
                // Returning on a cancel leaves the state CANCELLED and keeps the items added so
                // far.
                if (isCancelled())
                    return this;
                AudioItem item = new AudioItem();
                item.uri = fileNames[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.ItemType.valueOf(trackTypeValues[i]);
                playlist.items.add(item);
            }
            state = ExpanderState.DONE;
            return this;
        }

        Playlist build() {
            playlist.sourcePath = assetPath;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailActivityClassName = detailActivityClassName;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Loads a saved playlist from, or saves one to, a file in the app's private files.
     */
    static class PlaylistLoader {

        enum LoaderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * The playlist manager writes CANCELLED from its main thread to stop a running load.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The time, in milliseconds since the epoch, that save stored in the file; load fills it
         * in.
         */
        long savedAtMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a saved playlist ends in
         * FAILED, and a cancel in CANCELLED; both return normally.
         */
        void load(Context context, String fileName) throws IOException {
            // A cancel that came before the load started leaves the state CANCELLED and reads
            // nothing.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            // openFileInput reads from the app's private files and throws FileNotFoundException
            // when fileName is absent.
            String text = readText(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                // A file without savedAtMillis ends FAILED before any playlist is created.
                savedAtMillis = json.getLong("savedAtMillis");
                playlist = new Playlist();
                playlist.read(json, this);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return;
            }
            // A cancel during read leaves the state CANCELLED rather than DONE, though the partial
            // playlist stays set.
            if (!isCancelled())
                state = LoaderState.DONE;
        }

        /**
         * Needs the playlist passed to the constructor. A loader created empty has none until load
         * has created one.
         */
        void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            byte[] bytes;
            try {
                // The save time is added here, so a file written by save always passes load's
                // savedAtMillis check.
                bytes = playlist.toJson().put("savedAtMillis", System.currentTimeMillis()).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }
    }
}
