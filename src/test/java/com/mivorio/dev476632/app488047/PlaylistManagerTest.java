/*
 * Tests the EXPAND, LOAD, SAVE and CANCEL requests of Podcast13433_PlaylistManager under
 * Robolectric, along with Playlist saving and loading, playlist identity, repeat modes and
 * DateParser. Each request goes through handle(), which calls onHandleIntent directly and then
 * idles the main looper. Broadcasts caught by the hook installed in listen() collect in
 * broadcasts, and actions() turns them into short names so their order can be asserted. The
 * manager's current playlist is static state that the tests set with setCurrentPlaylist and read
 * back. expanded() and FILE are shared with Podcast13433Test.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This name, in the app's files directory, is both what every request passes as FILENAME and
     * where Podcast13433Test saves its playlists.
     */
    static final String FILE = "Podcast13433_playlist.json";
    private static final String PREFIX = "com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.";
    /**
     * The extra keys use a different prefix from PREFIX, without the Podcast13433 part; the tests
     * depend on both exact strings.
     */
    private static final String EXTRA = "com.mivorio.dev476632.app488047.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests clear this list partway through so that later assertions see only the broadcasts of
     * the following request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Only these five broadcast names are recorded. Because this runs before every test, each
        // test starts with an empty list.
        Device.record(app, broadcasts, PREFIX + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    /** The podcast's playlist as the manager expands it, built directly. */
    static Playlist expanded(Context context) {
        // Unlike the EXPAND test, type and repeatMode are left at the builder's defaults.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.assetPath = "Podcast13433/podcast_playlist_0";
        android.content.res.Resources res = context.getResources();
        // The four resource arrays are parallel, so entry i of each one describes track i.
        return builder.load(context).addTracks(res.getStringArray(R.array.Podcast13433_track_files),
                res.getStringArray(R.array.Podcast13433_track_titles),
                res.getStringArray(R.array.Podcast13433_track_descriptions),
                res.getStringArray(R.array.Podcast13433_track_types)).build();
    }

    /** What the system does with a started IntentService: onStartCommand, then onHandleIntent. */
    static Podcast13433_PlaylistManager handle(Podcast13433_PlaylistManager manager, Intent intent) {
        // With null, a fresh service is built and created. Passing an existing manager keeps its
        // state, which the cancel test needs so that a CANCEL it already received affects the next
        // LOAD.
        if (manager == null)
            manager = Robolectric.buildService(Podcast13433_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // Idling the main looper runs work the service posted to the main thread, such as queued
        // broadcasts, before the caller inspects broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent request(String action) {
        // The intent is explicit, aimed at the service class, and its action is PREFIX plus
        // "action." plus the name, e.g. PREFIX + "action.LOAD".
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Podcast13433_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        return actions;
    }

    private Intent loadWithMaxAge(long maxAge) {
        Intent intent = request("LOAD");
        // The value is passed as a long extra; 0 is also exercised, in the staleness test.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandBuildsTheArraysIntoThePlaylistAndSavesIt() {
        // As Podcast13433.expandPlaylist does it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetPath = "Podcast13433/podcast_playlist_0";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The current playlist starts with the asset's header but no tracks, and EXPAND fills in
        // the tracks from the four array ids.
        Podcast13433_PlaylistManager.setCurrentPlaylist(builder.load(app).build());
        Intent intent = request("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast13433_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast13433_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast13433_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast13433_track_types);
        // With this flag set, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, and a file and a SAVED
        // status are left behind.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(null, intent);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist playlist = Podcast13433_PlaylistManager.getCurrentPlaylist();
        // Index 0 is the PLAYLIST_EXPANDED broadcast, and its id is the last segment of assetPath.
        assertEquals("podcast_playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Podcast", playlist.title);
        assertEquals(3, playlist.size());
        assertEquals("The Long Walk Home", playlist.getItem(1).title);
        assertEquals(AudioItem.ItemType.REMOTE_FILE, playlist.getItem(2).type);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Podcast13433_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReadsTheSavedPlaylistOrSaysWhyNot() {
        // Nothing has been saved yet in this test, so LOAD reports NOT_FOUND rather than loading.
        handle(null, request("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist saved = expanded(app);
        Podcast13433_PlaylistManager.setCurrentPlaylist(saved);
        handle(null, request("SAVE"));
        // Clearing the current playlist forces the next LOAD to take its result from the file, not
        // from the saved object still held in memory.
        Podcast13433_PlaylistManager.setCurrentPlaylist(null);
        // Clearing here drops the earlier NOT_FOUND and PLAYLIST_SAVED broadcasts, so only the
        // LOAD's broadcasts remain.
        broadcasts.clear();
        handle(null, request("LOAD"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Podcast13433_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.isSameAs(saved));
    }

    /** Rewrites the saved file's save time to now plus ageMillis ago. */
    private void saveAged(long ageMillis) throws Exception {
        // The file is saved normally first, then its JSON is edited in place; this relies on the
        // saved form being a JSON object with a savedAtMillis field.
        new Playlist.PlaylistLoader(expanded(app)).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // For example, ageMillis of 25 hours stamps the file as saved 25 hours ago, and -1 hour
        // stamps it an hour in the future.
        json.put("savedAtMillis", System.currentTimeMillis() - ageMillis);
        Files.write(app.getFileStreamPath(FILE).toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void savedPlaylistsOlderThanTheLimitOrFromTheFutureAreStale() throws Exception {
        long hour = 3600000L;
        // Trace with a 24-hour limit: 23 hours old loads; 25 hours old is STALE; the same 25-hour
        // file with max age 0 loads, so 0 disables the check; a file saved an hour in the future
        // is STALE.
        saveAged(23 * hour);
        handle(null, loadWithMaxAge(24 * hour));
        saveAged(25 * hour);
        handle(null, loadWithMaxAge(24 * hour));
        handle(null, loadWithMaxAge(0));
        saveAged(-hour); // the clock was set back after saving
        handle(null, loadWithMaxAge(24 * hour));

        // Entries 1 and 3 are the two refusals, and both carry STALE as their status.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsALoad() throws Exception {
        Playlist playlist = expanded(app);
        playlist.setCurrentIndex(2);
        Podcast13433_PlaylistManager.setCurrentPlaylist(playlist);
        handle(null, request("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // The current index set before SAVE, 2, survives the round trip through the file.
        assertEquals(2, new Playlist(loader, app).getCurrentIndex());

        Podcast13433_PlaylistManager manager =
                Robolectric.buildService(Podcast13433_PlaylistManager.class).create().get();
        // The CANCEL goes through onStartCommand, with flags 0 and start id 1, on the same
        // instance that handle() then reuses for the LOAD.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Podcast13433_PlaylistManager.class), 0, 1);
        // Clearing drops the PLAYLIST_SAVED broadcast from the first half, so only the cancelled
        // LOAD's result is checked.
        broadcasts.clear();
        handle(manager, request("LOAD"));
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedFileKeepsEveryField() throws Exception {
        Playlist playlist = expanded(app);
        AudioItem item = playlist.getItem(1);
        // Every field of item 1 and several playlist fields are changed before saving, so that the
        // round trip covers them.
        item.artist = "Ann";
        item.album = "Season one";
        item.subtitle = "Part two";
        item.date = "Tue, 05 Mar 2024 10:00:00 GMT";
        item.duration = 1805;
        item.type = AudioItem.ItemType.LIVE_STREAM;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.detailActivityClassName = "com.mivorio.dev476632.app488047.Podcast13433_Episode";
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(app, FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist loaded = new Playlist(loader, app);
        assertEquals(playlist.items, loaded.items);
        // Comparing two lists puts every mismatched field into one failure message. Folder and
        // owner id are never set here; they come from the asset.
        assertEquals(Arrays.asList("podcast_playlist_0", "Podcast", "Podcast13433", "Podcast13433",
                        playlist.detailActivityClassName, "ALL_TRACKS", "1"),
                Arrays.asList(loaded.id, loaded.title, loaded.folder, loaded.ownerId,
                        loaded.detailActivityClassName, loaded.repeatMode.name(), "" + loaded.getCurrentIndex()));

        // A file that is not a playlist leaves the loader in FAILED and does not throw.
        Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes());
        loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
    }

    @Test
    public void sameIdMeansSamePlaylist() {
        Playlist playlist = expanded(app);
        Playlist copy = expanded(app);
        // Removing an item, changing the repeat mode and moving the index still leave the two
        // playlists the same, because only the id is changed later.
        copy.items.remove(0);
        copy.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        copy.setCurrentIndex(1);
        assertTrue(playlist.isSameAs(copy));
        copy.id = "another";
        assertFalse(playlist.isSameAs(copy));
        assertFalse(playlist.isSameAs(null));
        // Two empty playlists are never the same as each other, and neither is any playlist the
        // same as null.
        assertFalse(Playlist.empty().isSameAs(Playlist.empty()));
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEnds() {
        Playlist playlist = expanded(app);
        // Index 2 is the last of the three tracks, so with the default OFF mode neither a manual
        // skip nor a track ending moves on.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK turns a track ending into a replay, returning true without moving, while a
        // manual Next at the end still fails.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2 forward to 0, then back from 0 to 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With OFF, Previous at the first track returns false and the index stays at 0.
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void dateParserReadsFeedDatesAndGivesNullOtherwise() {
        long march5 = 1709632800000L; // 2024-03-05 10:00:00 UTC
        // Each string names the same instant in a different form: RFC 822 style with a zone name,
        // a numeric offset, no seconds or no weekday, and ISO 8601 with Z, an offset or
        // milliseconds. For example, 11:00 +0100 and 12:00+02:00 both come to 10:00 UTC.
        for (String text : new String[]{"Tue, 05 Mar 2024 10:00:00 GMT", "Tue, 5 Mar 2024 11:00:00 +0100",
                "Tue, 05 Mar 2024 10:00 GMT", "05 Mar 2024 10:00:00 GMT", "2024-03-05T10:00:00Z",
                "2024-03-05T12:00:00+02:00", "2024-03-05T10:00:00.000Z"})
            assertEquals(text, march5, DateParser.parse(text).getTime());
        // For a date alone only the year is checked; getYear counts from 1900, so 2024 is expected
        // as 124.
        assertEquals(2024 - 1900, DateParser.parse("2024-03-05").getYear());
        // Null, empty text, words, an out-of-range month and day, and a valid date followed by
        // extra text all give null rather than an exception.
        for (String text : new String[]{null, "", "yesterday", "2024-13-45", "Tue, 05 Mar 2024 10:00:00 GMT trailing"})
            assertNull(text, DateParser.parse(text));
    }
}
