/*
 * Tests the Podcast13433 list screen under Robolectric: first launch and relaunch, row taps, the
 * long-press context menu, the options menu and the control bar. open() creates a Device, which
 * records started services and runs their work, then launches the activity and waits until the
 * RecyclerView has rows. Actions go through click, option or choose, each followed by device.run()
 * so that service replies reach the screen before assertions. Rows are read as "title|status"
 * strings. An EpisodeServer supplies real HTTP only for the download test, and tearDown undoes
 * open and stops any server.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast13433Test {

    /**
     * Prefix of the action names that the screen starts, as checked against device.started.
     */
    private static final String P = "com.mivorio.dev476632.app488047.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private ActivityController<Podcast13433> controller;
    private Podcast13433 activity;
    /**
     * Set only by serveEpisodes; it stays null in tests without downloads, which is why tearDown
     * checks it.
     */
    private EpisodeServer server;

    /** LocalBroadcastManager outlives a test: the screen and the services of this one unregister. */
    @After
    public void tearDown() {
        // The controller and device are set only in open(), so every test must call open() before
        // this runs.
        controller.pause().stop().destroy();
        device.shutDown();
        if (server != null)
            server.stop();
    }

    /** Launches the list screen and runs what it starts. */
    private void open() {
        device = new Device(app);
        controller = Robolectric.buildActivity(Podcast13433.class).setup();
        activity = controller.get();
        // Rows appear only after the services answer, so this waits for the first row rather than
        // running once.
        device.runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out; the tests use
        // only positions 0 to 2.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position) {
        // A row with no status reads like "First Light|", and a playing one like "First
        // Light|Playing".
        return ((TextView) row(position).findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) row(position).findViewById(R.id.status_text)).getText();
    }

    /** Long-presses a row and gives the titles of the context menu it shows. */
    private List<String> longPress(int position) {
        // performLongClick returns true only if a listener handled it. The context menu then
        // appears as the latest dialog.
        assertTrue(row(position).performLongClick());
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /** Long-presses a row, chooses the item with that title, and runs what follows. */
    private void choose(int position, String title) {
        // The title's index in the menu is also the list position and id clicked below.
        int index = longPress(position).indexOf(title);
        assertTrue(title, index >= 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = findList(menu.getWindow().getDecorView());
        items.performItemClick(items.getChildAt(index), index, index);
        device.run();
    }

    /**
     * Searches depth first and returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        }
        return null;
    }

    /** Saves a playlist of three episodes served on 127.0.0.1, the third one slowly. */
    private String[] serveEpisodes() throws Exception {
        server = new EpisodeServer();
        Playlist playlist = PlaylistManagerTest.expanded(app);
        String[] uris = new String[3];
        for (int i = 0; i < 3; i++)
            uris[i] = playlist.getItem(i).uri = server.url((i == 2 ? "/slow/" : "/") + (i + 1) + ".mp3");
        new Playlist.PlaylistLoader(playlist).save(app, PlaylistManagerTest.FILE);
        return uris;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.run();
    }

    /** Chooses an options menu item as the toolbar does, and runs what follows. */
    private void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        device.run();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startExpandsTheListThenLoadsItOnTheNextStart() {
        open();
        assertEquals("Podcast", String.valueOf(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("First Light|", rowText(0));
        assertEquals("Questions from Listeners|", rowText(2));
        // No file exists on the first launch, so the screen expands the asset playlist, which
        // leaves the saved file behind.
        assertTrue(device.started.contains(P + "Podcast13433.PlaylistManager.action.EXPAND"));
        assertTrue(new File(app.getFilesDir(), PlaylistManagerTest.FILE).exists());

        // Calling tearDown here simulates a restart. The second open() creates a new Device, so
        // started lists only the relaunch, and @After then closes this second launch.
        tearDown();
        open();
        assertTrue(device.started.contains(P + "Podcast13433.PlaylistManager.action.LOAD"));
        assertFalse(device.started.contains(P + "Podcast13433.PlaylistManager.action.EXPAND"));
        assertEquals("The Long Walk Home|", rowText(1));
    }

    @Test
    public void tappingAnEpisodeOpensTheEpisodeScreenOnIt() {
        open();
        row(1).performClick();
        Intent intent = nextActivity();
        assertEquals(Podcast13433_Episode.class.getName(), intent.getComponent().getClassName());
        // The tapped row's position travels as TRACK_INDEX.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        assertEquals(3, Podcast13433_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void longPressOffersWhatThePlayerAllowsAndEachItemWorks() {
        open();
        // Before anything plays, the menu offers no Pause, Stop or Rewind.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), longPress(0));
        choose(0, "Stream");
        assertTrue(device.audioService.isPlaying() && device.audioService.isStreaming());
        assertEquals("First Light|Playing", rowText(0));
        // Streaming row 0 adds Pause, Stop and Rewind to its menu only; row 1 keeps the short
        // menu.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Share"), longPress(0));
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), longPress(1));

        // Seeking to 30 seconds first means a position under one second can only come from Rewind.
        device.audioService.seekTo(30000);
        choose(0, "Rewind");
        assertTrue(device.audioService.getCurrentPosition() < 1000);
        choose(0, "Pause");
        assertTrue(device.audioService.isPaused());
        // Once paused, Pause drops out of the menu while Stop and Rewind remain.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Stop", "Rewind", "Share"), longPress(0));
        choose(0, "Stop");
        assertTrue(device.audioService.isStopped());

        choose(2, "Share");
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is "Listening to ", then the title, a space and the episode uri.
        assertEquals("Listening to Questions from Listeners " + PlaylistManagerTest.expanded(app).getUri(2),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressDownloadsPlaysTheCopyCancelsAndDeletes() throws Exception {
        String[] uris = serveEpisodes();
        open();
        choose(0, "Download");
        device.runUntil(() -> device.cacheService.isCached(uris[0]));
        assertEquals("First Light|Downloaded", rowText(0));
        // Once a download is cached, the download and stream items give way to Play and Delete
        // download.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), longPress(0));
        choose(0, "Play");
        assertTrue(device.audioService.isPlayingLocalFile());
        choose(0, "Stop");
        // The path is read before the delete so the test can confirm the copy is also gone from
        // disk.
        String copy = device.cacheService.getFilePath(uris[0]);
        choose(0, "Delete download");
        assertFalse(device.cacheService.isCached(uris[0]));
        assertFalse(new File(copy).exists());

        choose(1, "Download and play");
        device.runUntil(() -> device.audioService.isPlayingLocalFile());
        assertEquals(1, device.audioService.getPlaylist().getCurrentIndex());
        // Download and play leaves row 1 both current and cached, so its status shows both states
        // joined by a middle dot.
        assertEquals("The Long Walk Home|Playing · Downloaded", rowText(1));

        choose(2, "Download");
        // While the slow download is in progress, only Cancel download and Share are offered.
        assertEquals(Arrays.asList("Cancel download", "Share"), longPress(2));
        choose(2, "Cancel download");
        // Releasing after the cancel lets the server's stalled handler finish instead of waiting
        // out its ten seconds.
        server.release();
        device.run();
        assertFalse(device.cacheService.isCached(uris[2]));
        assertEquals(CacheItem.CacheState.CANCELLED, device.cacheService.getStatus(uris[2]));
    }

    @Test
    public void optionsMenuRefreshesRepeatsSharesAndOpensScreens() {
        open();
        option(R.id.goto_current_track);
        // Nothing has played yet, so Go to current track shows a toast instead of opening a
        // screen.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The menu item is clicked directly rather than through option(), so the spinning action
        // view can be seen before device.run() ends the refresh.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        device.run();
        assertNull(refresh.getActionView());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        click(R.id.next);
        // Next then Play gives a current episode, which the repeat, share and go-to options below
        // all need.
        click(R.id.play);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getPlaylist().repeatMode);
        // The repeat button goes on from the current mode: all, off, one.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, device.audioService.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getPlaylist().repeatMode);

        option(R.id.share);
        assertEquals("Listening to First Light " + device.audioService.getCurrentItem().uri,
                nextActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        // Go to current track opens the episode screen on track 0, the one playing.
        assertEquals(0, nextActivity().getIntExtra("TRACK_INDEX", -1));
        option(R.id.stop);
        assertTrue(device.audioService.isStopped());
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void playOnAFreshStartPlaysTheFirstEpisode() {
        open();
        // Unlike the control bar test, Play is pressed with no episode chosen first, and it still
        // starts the first one.
        click(R.id.play);
        assertTrue(device.audioService.isPlaying());
        assertEquals(0, device.audioService.getPlaylist().getCurrentIndex());
        assertEquals("First Light|Playing", rowText(0));
    }

    @Test
    public void controlBarPlaysPausesStopsAndMovesBetweenEpisodes() {
        open();
        // With no current episode yet, Next selects the first one and Play plays it.
        click(R.id.next);
        click(R.id.play);
        assertTrue(device.audioService.isPlaying());
        assertEquals(0, device.audioService.getPlaylist().getCurrentIndex());
        // Next and Prev move the current index one step while playing: 0 to 1 and back to 0.
        click(R.id.next);
        assertEquals(1, device.audioService.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, device.audioService.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(device.audioService.isPaused());
        click(R.id.stop);
        assertTrue(device.audioService.isStopped());
    }
}
