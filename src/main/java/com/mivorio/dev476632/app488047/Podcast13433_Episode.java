/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. In onStart the screen takes the playlist from
 * Podcast13433_PlaylistManager, binds AudioService for playback and AudioCacheService for
 * downloads and saved positions, and registers three local broadcast receivers. Their events
 * update the seek bar, the play/pause buttons, the status line and the menus. Most helpers accept
 * a null service, because either service can be unbound at any time; when the cache service is
 * absent, some actions send an intent that starts it instead. Playback belongs to this screen only
 * when the service's playlist matches this one and its current track equals trackIndex.
 */
package com.mivorio.dev476632.app488047;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast13433_Episode extends MivorioActivity {

  /**
   * Shared by all instances. When false, onPrepareOptionsMenu hides the download, cancel and
   * delete items and the context menu leaves out the download choices; nothing in this class
   * assigns it.
   */
  private static boolean downloadEnabled = true;
  /**
   * One checker shared by all instances and used by isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Position of this screen in the first activity class array that lists it; onCreate searches
   * only while it is still -1 and leaves -1 when no array lists it.
   */
  int classIndex = -1;
  /**
   * Index into playlist of the episode on screen, or -1 until loadTrack accepts an index that has
   * an item. It is saved under "Track" in onSaveInstanceState.
   */
  private int trackIndex = -1;
  private boolean showShare;
  /**
   * Mode used by the play button. The constructor sets STREAM and each onStart replaces it with
   * the value from preferences.
   */
  private PlayMode playbackMode;
  /**
   * Playlist shared with AudioService. It is null until onStart, onNewIntent or the audio
   * connection supplies one, and most helpers do nothing while it is null.
   */
  private Playlist playlist;

  /**
   * Polls the service once per second to move the seek bar. It reposts itself only while the
   * service is playing, so a pause or stop ends the loop and updateSeekBar must post it again. The
   * bar moves only when this playlist is the service's and its current track is the one shown; in
   * any other case the runnable still reposts but changes nothing.
   */
  private final Runnable progressUpdater = new Runnable() {
    public void run() {
      if (seekBar == null) return;
      if (audioService == null) return;
      if (audioService.isPlaying() || audioService.isPaused()) {
        if (isPlaylistActive() && audioService.currentTrack == trackIndex) {
          int pos = audioService.getCurrentPosition();
          // A position of zero or less resets the display to 0:00 instead of being formatted.
          if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTime(FormatUtils.formatMillis(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
      }
    }
  };

  /**
   * Palette color that onToolbarSwatchReady applies to the backgrounds of the controls strip and
   * the header.
   */
  private int swatchColor;
  /**
   * Tint for the play and pause icons and for the text of the time, status, track and date views.
   * applyToolbarColor sets it.
   */
  private int iconColor = 0xDFFFFFFF;
  private final Handler handler = new Handler();
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View controlsView;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private TextView statusText;
  private ProgressBar downloadProgress;
  private TextView totalTimeText;
  private TextView currentTimeText;
  private SeekBar seekBar;
  /**
   * Flipped on each blink tick; it says whether the current time is shown on the next tick.
   */
  private boolean blinkVisible;
  private BlinkTimer blinkTimer;

  /**
   * Receives playback events from AudioService through LocalBroadcastManager. It is registered in
   * onStart and unregistered in onStop, so it runs only while the screen is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev476632.app488047.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev476632.app488047.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app488047.extra.CURRENT_ITEM");
        // The event counts for this screen only when all of these hold: it comes from player type
        // 2 (the type startPlayback assigns), the playlist's current index is the shown track, and
        // the broadcast item matches the playlist's current item. Any other state change,
        // including playback started by another screen, resets the bar and shows the play button.
        if (playerType == 2 && playlist != null && item != null
            && playlist.getCurrentIndex() == trackIndex
            && item.isSameAs(playlist.getCurrentItem())) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
          // constant, and NullPointerException when the STATE extra is missing.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          // Only Playing shows the pause button; Paused, Stopped and Preparing all show play.
          updateControls(playbackState == AudioService.PlaybackState.Playing);
          switch (playbackState) {
            case Playing:
              updateSeekBar();
              stopBlink();
              // A stored cache state such as DOWNLOADED is shown in place of PLAYING; see
              // resolveCacheState.
              showCacheStatus(resolveCacheState(getCurrentUri(),
                  CacheItem.CacheState.PLAYING));
              break;
            case Paused:
              // Paused makes the current time blink and shows the PAUSED label whatever the cache
              // state is.
              startBlink();
              showCacheStatus(CacheItem.CacheState.PAUSED);
              break;
            case Stopped:
              resetProgress();
              stopBlink();
              showCacheStatus(resolveCacheState(getCurrentUri(),
                  CacheItem.CacheState.STOPPED));
              break;
            // Preparing shows "buffering" only for a remote item that has no cached copy, or when
            // the cache service is unbound and cannot be asked. Local and cached items leave the
            // status line as it is.
            case Preparing:
              stopBlink();
              if (playlist != null) {
                item = playlist.getItem(trackIndex);
                if (item != null) {
                  if (item.isRemote() &&
                      (audioCacheService == null
                          || !audioCacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                  }
                }
              }
              break;
          }
          // The go-to-current-track menu item is checked again only once playback has actually
          // started.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
            refreshGotoTrackItem();
        }
        else {
          resetProgress();
          updateControls(false);
          stopBlink();
        }
      }
      else if ("com.mivorio.dev476632.app488047.broadcast.POSITION_CHANGED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FILE");
        // Compares the FILE extra with the shown item's uri; an empty or missing name never
        // matches.
        if (isCurrentFile(filename)) {
          int pos = intent.getIntExtra("com.mivorio.dev476632.app488047.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(pos);
            setCurrentTime(FormatUtils.formatMillis(pos));
          }
          // Keeps the position saved in the cache service in step with playback, so loadTrack can
          // restore it later through restorePlaybackProgress.
          if (audioCacheService != null)
            audioCacheService.setProgress(filename, pos);
        }
      }
      else if ("com.mivorio.dev476632.app488047.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // now-playing text is not shown on this screen
      }
      else if ("com.mivorio.dev476632.app488047.broadcast.TRACK_CHANGED".equals(action)) {
        // A missing extra gives -1, which goes to loadTrack like any other index; loadTrack
        // changes nothing when the playlist has no item at that index.
        int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app488047.extra.TRACK_INDEX", -1);
        if (newTrackIndex != trackIndex)
          loadTrack(newTrackIndex);
      }
      else if ("com.mivorio.dev476632.app488047.broadcast.ERROR".equals(action)) {
        // The error label is shown only while the audio service is bound, and the event is not
        // checked against the shown track.
        if (audioService != null)
          showCacheStatus(CacheItem.CacheState.ERROR);
      }
    }
  }

  /**
   * Follows the file downloader's progress, cancel and error broadcasts for the shown episode's
   * uri and ignores all other uris.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          long pos = intent.getLongExtra("com.mivorio.dev476632.app488047.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.mivorio.dev476632.app488047.extra.TOTAL_BYTES", 0);
          // With a known total, the status shows both counts and the bar is sized to match, for
          // example 2,000,000 of 8,000,000 bytes. With a total of 0 or no total, only the byte
          // count is shown and the bar keeps its previous state.
          if (total > 0) {
            setStatusMessage(FormatUtils.formatByteProgress(
                context,
                pos,
                total,
                context.getString(R.string.downloading_x_of_y_bytesize)));
            // Both byte counts go through the same toProgressValue call before they reach the
            // int-based ProgressBar.
            setDownloadProgress(
                FormatUtils.toProgressValue(pos),
                FormatUtils.toProgressValue(total));
          }
          else setStatusMessage(FormatUtils.formatByteCount(
              context,
              pos,
              context.getString(R.string.downloading_x_bytesize)));
          // Runs on every progress event, so the cancel item appears once the cache reports
          // DOWNLOADING.
          refreshDownloadMenu();
        }
      }
      else if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          showCacheStatus(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          refreshDownloadMenu();
        }
      }
      else if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          String message = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.ERROR_MESSAGE");
          // A non-empty error message is placed inside the error_message string; without one, the
          // generic ERROR label is shown. In both cases the bar is hidden afterwards.
          if (message != null && message.length() > 0)
            setStatusMessage(context.getString(R.string.error_message, message));
          else showCacheStatus(CacheItem.CacheState.ERROR);
          hideDownloadProgress();
          refreshDownloadMenu();
        }
      }
    }
  }

  /**
   * Reacts to AudioCacheService broadcasts. Most branches filter on the shown uri and then update
   * the status line and the download menu items.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FILENAME");
        // Only the two cache files that onStart and cacheConnection load trigger a menu refresh;
        // loads of other files are ignored.
        if (filename != null && (filename.equals("audio_cache.dat")
            || filename.equals("Podcast13433_cache.dat")))
          refreshDownloadMenu();
      }
      else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri()))
          refreshDownloadMenu();
      }
      else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev476632.app488047.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          hideDownloadProgress();
          refreshDownloadMenu();
          showCacheStatus(CacheItem.CacheState.DOWNLOADED);
          // Stores DOWNLOADED together with the service's current position when the audio service
          // is bound; see saveProgressAndState.
          saveProgressAndState(uri, CacheItem.CacheState.DOWNLOADED);
        }
      }
      else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          // The "deleted" message stays for 4500 ms. After that the runnable shows the live state:
          // PLAYING or PAUSED if the audio service is playing or paused, otherwise the cache
          // service's status for the uri. The services are read when the runnable runs, so a
          // service unbound in the meantime is skipped.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying())
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                  else if (audioService.isPaused())
                    showCacheStatus(CacheItem.CacheState.PAUSED);
                  else if (audioCacheService != null)
                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                }
                else if (audioCacheService != null)
                  showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                refreshDownloadMenu();
              }
            }, 4500);
          }
          Toast.makeText(Podcast13433_Episode.this,
              context.getString(R.string.downloaded_file_deleted),
              Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          showCacheStatus(CacheItem.CacheState.CANCELLED);
          refreshDownloadMenu();
        }
      }
      else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.ERROR".equals(action)) {
        // This branch and STATUS_CHANGE read the uri from the FILE extra, where the other branches
        // read FROM_URI.
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FILE");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          String message = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0)
            setStatusMessage(context.getString(R.string.error_message, message));
          else showCacheStatus(CacheItem.CacheState.ERROR);
          refreshDownloadMenu();
        }
      }
      else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FILE");
        if (uri != null && uri.length() > 0
            && uri.equals(getCurrentUri())) {
          String status = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.STATUS");
          if (status != null) {
            // valueOf throws for a status name that is not a CacheState constant; the check above
            // skips a null status.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
            showCacheStatus(state);
            refreshDownloadMenu();
          }
        }
      }
    }
  }

  /**
   * Each service has a pair of flags. The *BindRequested flag is set when bindService is called,
   * so onStart does not bind a second time before the connection arrives. The *Bound flag is set
   * in onServiceConnected. onStop clears both flags of a service that is bound when it runs.
   */
  private boolean cacheBindRequested;
  private boolean cacheBound;
  private AudioCacheServiceReceiver audioCacheReceiver;

  private boolean audioBindRequested;
  private boolean serviceBound;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;

  private FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * Used for every receiver registration, so these broadcasts stay inside the app process.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheService audioCacheService;

  /**
   * Sets the state before onCreate: no service, share shown, streaming mode. The blink runnable
   * switches the current time between visible and invisible on each BlinkTimer tick and does
   * nothing until the time view has been looked up.
   */
  public Podcast13433_Episode() {
    super();
    serviceBound = false;
    audioService = null;
    showShare = true;
    playbackMode = PlayMode.STREAM;
    blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeText != null) {
          currentTimeText.setVisibility(blinkVisible ?
              View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
  }

  /**
   * Skips an id that is already in the menu, so adding the same choice twice leaves only one
   * entry.
   */
  private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
    if (menu.findItem(id) != null) return;
    menu.add(Menu.NONE, id, Menu.NONE, labelResId);
  }

  /**
   * Looks the view up on first use. onStop clears the field, so the first call after a restart
   * finds the view again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null)
      seekBar = findViewById(R.id.seekbar);
    return seekBar;
  }

  /**
   * True when the playlist's own current index is the shown track, whether or not the service is
   * playing it.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * Stricter than isCurrentTrack: the service's playlist must match this one and the service's
   * current track must be the shown one. The playing state is not checked, so a paused or stopped
   * current track also counts.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist())
        && audioService.currentTrack == trackIndex;
  }

  /**
   * Null or empty names never match. This also keeps them from matching the "" that getCurrentUri
   * returns when nothing is loaded.
   */
  private boolean isCurrentFile(String filename) {
    return filename != null && filename.length() > 0
        && filename.equals(getCurrentUri());
  }

  /**
   * True when the service is bound and plays from this screen's playlist, whatever track is
   * current.
   */
  private boolean isPlaylistActive() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Download is allowed unless the cache service is unbound or the uri is QUEUED, DOWNLOADING,
   * DOWNLOADED or PLAYING. NONE and every other state, such as CANCELLED or ERROR, allow a new
   * download.
   */
  private boolean canDownload(String currentUri) {
    if (audioCacheService == null) return false;
    CacheItem.CacheState state = audioCacheService.getStatus(currentUri);
    if (state == CacheItem.CacheState.QUEUED) return false;
    if (state == CacheItem.CacheState.DOWNLOADING) return false;
    if (state == CacheItem.CacheState.DOWNLOADED) return false;
    if (state == CacheItem.CacheState.PLAYING) return false;
    return true;
  }

  private boolean isDownloading(String currentUri) {
    if (audioCacheService == null) return false;
    CacheItem.CacheState state = audioCacheService.getStatus(currentUri);
    return state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Used for the cancel choices in the context menu and in onPrepareOptionsMenu, so a queued
   * download can be cancelled as well as a running one.
   */
  private boolean isQueuedOrDownloading(String currentUri) {
    if (audioCacheService == null) return false;
    CacheItem.CacheState state = audioCacheService.getStatus(currentUri);
    return state == CacheItem.CacheState.QUEUED
        || state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Shows the item at index and makes it this screen's track. When there is no playlist or no item
   * at that index, nothing changes, not even trackIndex. Otherwise it fills the header texts,
   * restores the cache status, the saved position and the duration, refreshes both menus, and
   * finally syncs the controls with the bound audio service.
   */
  private void loadTrack(int index) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String date = "";
        // A date that parses becomes a span relative to now, at minute resolution with abbreviated
        // units and months. A date that does not parse is shown as stored, and an empty one hides
        // the date view.
        if (item.date != null && item.date.length() > 0) {
          Date pubDate = DateParser.parse(item.date);
          Date today = new Date();
          if (pubDate != null)
            date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          else date = item.date;
        }
        TextView view;
        view = findViewById(R.id.title_text);
        if (view != null) view.setText(title);

        view = findViewById(R.id.track_text);
        // The position is one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
        // x_of_y string.
        if (trackIndex != -1 && playlist != null) {
          title = getString(R.string.x_of_y,
              trackIndex + 1, playlist.size());
          if (view != null) {
            view.setText(title);
            view.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (view != null) view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (view != null) {
            view.setText(date);
            view.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (view != null) view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.description_text);
        if (view != null) {
          String text = description;
          // A null description shows the no_description string; an empty one is shown as empty.
          if (text == null) text = getString(R.string.no_description);
          view.setText(text);
        }

        View divider;
        TextView heading = findViewById(R.id.artist_heading);
        divider = findViewById(R.id.artist_line);
        view = findViewById(R.id.artist_text);
        if (("").length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (divider != null) divider.setVisibility(View.VISIBLE);
          if (view != null) {
            view.setText("");
            view.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (divider != null) divider.setVisibility(View.GONE);
          if (view != null) view.setVisibility(View.GONE);
        }

        // Without the cache service these three steps only hide the bar. cacheConnection repeats
        // the status and position restore once the service binds.
        refreshCacheStatus(item.uri);
        // A download in progress keeps its progress bar; every other state hides it.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
          hideDownloadProgress();
        restorePlaybackProgress(item.uri);

        // duration is in seconds while the seek bar counts milliseconds, like the service
        // positions; for example, 95 sets a maximum of 95000. A duration of zero keeps the
        // previous total and maximum.
        if (item.duration > 0) {
          setTotalTime(FormatUtils.formatSeconds(item.duration));
          if (getSeekBar() != null)
            seekBar.setMax(item.duration * 1000);
        }
        refreshGotoTrackItem();
        refreshDownloadMenu();

        // Runs last so that the service's playback state replaces the cache status shown just
        // above.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityLabels.getLabel(this, classIndex)).append(")");
      }
    }
  }

  /**
   * Shows the go-to-current-track item when this playlist is the service's but the shown track is
   * not the playlist's current one. The menu is invalidated only when the item's visibility
   * actually changes.
   */
  private void refreshGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean show = gotoTrackItem.isVisible();
      boolean visible = (audioService != null
          && trackIndex != -1 && isPlaylistActive()
          && !isCurrentTrack());
      if (show != visible) {
        gotoTrackItem.setVisible(visible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Matches the download, cancel and delete items to the cache state of the shown uri, and
   * invalidates the menu once, only if at least one item changed. Without the cache service or a
   * playlist, all three items are hidden. Here cancel needs DOWNLOADING, while
   * onPrepareOptionsMenu also accepts QUEUED.
   */
  private void refreshDownloadMenu() {
    boolean refresh = false;
    if (audioCacheService != null && playlist != null) {
      String currentUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      // Download and cancel apply only to remote items that are not cached, delete to a cached copy.
      boolean showDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentUri);
      if (downloadItem != null) {
        boolean show = downloadItem.isVisible();
        boolean visible = showDownload && canDownload(currentUri);
        if (show != visible) {
          downloadItem.setVisible(visible);
          refresh = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean show = cancelDownloadItem.isVisible();
        boolean visible = showDownload && isDownloading(currentUri);
        if (show != visible) {
          cancelDownloadItem.setVisible(visible);
          refresh = true;
        }
      }
      if (deleteItem != null) {
        boolean show = deleteItem.isVisible();
        // Delete depends only on a cached copy existing, for local and remote items alike.
        boolean visible = audioCacheService.isCached(getCurrentUri());
        if (show != visible) {
          deleteItem.setVisible(visible);
          refresh = true;
        }
      }
    }
    else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        refresh = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        refresh = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        refresh = true;
      }
    }
    if (refresh) supportInvalidateOptionsMenu();
  }

  /**
   * Applies the service's current playback state once, with the same per-state steps as the
   * STATE_CHANGED branch of AudioServiceReceiver. It does nothing while the audio service is
   * unbound.
   */
  private void syncWithService() {
    if (audioService != null) {
      updateControls(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        stopBlink();
        showCacheStatus(resolveCacheState(getCurrentUri(),
            CacheItem.CacheState.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused) {
        startBlink();
        showCacheStatus(CacheItem.CacheState.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        stopBlink();
        showCacheStatus(resolveCacheState(getCurrentUri(),
            CacheItem.CacheState.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing) {
        stopBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (item.isRemote() &&
                (audioCacheService == null
                    || !audioCacheService.isCached(item.uri))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Returns the bar position in milliseconds, or 0 when the bar cannot be found. startPlayback
   * sends this value as the seek target.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null)
      return seekBar.getProgress();
    return 0;
  }

  /**
   * Looks the text view up on first use and keeps it; stopBlink needs this field to be set.
   */
  private void setCurrentTime(String text) {
    if (currentTimeText == null)
      currentTimeText = findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(text);
  }

  private void setTotalTime(String text) {
    if (totalTimeText == null)
      totalTimeText = findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(text);
  }

  /**
   * Used when playback stops or belongs to another track. The position saved in the cache is left
   * alone.
   */
  private void resetProgress() {
    if (getSeekBar() != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Finds the seek bar again on each call and syncs it with the service. If the service is
   * prepared on this track, the bar takes the service's duration and position, and the
   * once-a-second updater starts while playing. Otherwise the bar shows the position saved in the
   * cache service for the shown item, or 0. Each call installs a new drag listener and sets the
   * play/pause buttons last. Nothing happens while the audio service is unbound.
   */
  private void updateSeekBar() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean playlistActive =
          playlist != null
              && playlist.isSameAs(audioService.getPlaylist());
      boolean active = playlistActive
          && audioService.currentTrack == trackIndex;
      if (audioService.isPrepared() && active) {
        seekBar.setMax(audioService.getDuration());
        int pos = audioService.getCurrentPosition();
        if (pos > 0) {
          seekBar.setProgress(pos);
          setCurrentTime(FormatUtils.formatMillis(pos));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0)
          setTotalTime(FormatUtils.formatMillis(duration));
        else setTotalTime("0:00");
        // Starts the progressUpdater loop, which stops itself once the service is no longer
        // playing.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
      }
      else {
        AudioItem item = null;
        if (playlist != null)
          item = playlist.getItem(trackIndex);
        if (audioCacheService != null && item != null) {
          int pos = audioCacheService.getProgress(item.uri);
          if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTime(FormatUtils.formatMillis(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else {
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar,
                                      int progress, boolean fromUser) {
          // Only drags by the user count. A drag seeks the service only when it is playing this
          // track; otherwise it just moves the bar position, which startPlayback later sends as
          // SEEK_TO. In both cases the time text and the cached progress follow the drag.
          if (fromUser && audioService != null) {
            boolean playlistActive =
                playlist != null
                    && playlist.isSameAs(audioService.getPlaylist());
            boolean active = playlistActive
                && audioService.currentTrack == trackIndex;
            if (active) audioService.seekTo(progress);
            setCurrentTime(FormatUtils.formatMillis(progress));
            if (audioCacheService != null)
              audioCacheService.setProgress(getCurrentUri(), progress);
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // Pause is shown only when the service is playing this exact track.
      updateControls(audioService.isPlaying() && active);
    }
  }

  /**
   * Works only after the time view has been looked up. The view is forced visible so that a stop
   * between two blink ticks never leaves it hidden.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  // While paused the current time blinks
  private void startBlink() {
    if (blinkTimer != null)
      blinkTimer.start();
  }

  /**
   * The whole controls area also acts as a button: while playing a tap pauses, otherwise a tap
   * plays, matching the button that is visible.
   */
  private void updateControls(boolean playing) {
    if (playButton == null) playButton = findViewById(R.id.play);
    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (controlsView == null) controlsView = findViewById(R.id.buttons);

    if (controlsView != null)
      controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

    if (playButton != null)
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

    if (pauseButton != null)
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
   * require a non-empty uri, so this value never matches a broadcast.
   */
  private String getCurrentUri() {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) return audioItem.uri;
    }
    return "";
  }

  private void setStatusMessage(String message) {
    if (statusText == null) statusText = findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setText(message);
  }

  /**
   * Returns NONE while the cache service is unbound.
   */
  private CacheItem.CacheState getCacheState(String uri) {
    if (audioCacheService != null)
      return audioCacheService.getStatus(uri);
    return CacheItem.CacheState.NONE;
  }

  /**
   * Prefers the state stored in the cache over the playback state. For example, a downloaded file
   * that starts playing shows DOWNLOADED, while an uncached stream with status NONE shows PLAYING.
   */
  private CacheItem.CacheState resolveCacheState(String filename,
                                                 CacheItem.CacheState playbackState) {
    CacheItem.CacheState diskState = CacheItem.CacheState.NONE;
    if (audioCacheService != null)
      diskState = audioCacheService.getStatus(filename);
    if (diskState != CacheItem.CacheState.NONE)
      return diskState;
    return playbackState;
  }

  /**
   * STOPPED and READY clear the status line; every other state shows the label from getLabel.
   */
  private void showCacheStatus(CacheItem.CacheState status) {
    if (statusText == null)
      statusText = findViewById(R.id.status_text);
    if (statusText != null) {
      if (status == CacheItem.CacheState.STOPPED
          || status == CacheItem.CacheState.READY)
        statusText.setText("");
      else statusText.setText(status.getLabel(this));
    }
  }

  private void refreshCacheStatus(String filename) {
    if (audioCacheService != null)
      showCacheStatus(audioCacheService.getStatus(filename));
  }

  /**
   * Only a positive saved position is applied; 0 leaves the bar as it is.
   */
  private void restorePlaybackProgress(String filename) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(filename);
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        setCurrentTime(FormatUtils.formatMillis(progress));
      }
    }
  }

  /**
   * Acts only when the service is playing from this playlist at the shown track. The cache status
   * is set to PAUSED before the PAUSE intent goes to the service, so the stored state changes
   * before the service's broadcast arrives.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null) {
      boolean playlistActive =
          playlist.isSameAs(audioService.getPlaylist());
      boolean active = playlistActive
          && audioService.currentTrack == trackIndex;
      if (active) {
        if (audioCacheService != null)
          audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
        Intent intent = new Intent("com.mivorio.dev476632.app488047.audio.action.PAUSE",
            null,
            getApplicationContext(),
            AudioService.class);
        startService(intent);
      }
    }
  }

  /**
   * Does nothing for an invalid index. Otherwise it gives this playlist to the service and chooses
   * a path by item kind. Local files and assets always play. Remote items that are not live play
   * if cached, stream in STREAM mode, and are queued for download in any other mode. A live stream
   * gets only the playlist hand-off. Every path that plays sends SEEK_TO with the bar position and
   * stores that position in the cache.
   */
  private void startPlayback(PlayMode mode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        // Runs before any intent is sent, so the service already holds this playlist with player
        // type 2, which AudioServiceReceiver requires before it treats broadcasts as this
        // screen's.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocalFile() || item.isAsset()) {
          Intent intent = new Intent("com.mivorio.dev476632.app488047.audio.action.PLAY",
              null,
              getApplicationContext(),
              AudioService.class);
          intent.putExtra(
              "com.mivorio.dev476632.app488047.extra.TRACK_INDEX",
              trackIndex);
          intent.putExtra(
              "com.mivorio.dev476632.app488047.extra.PLAYER_TYPE",
              2);
          int progress = getSeekPosition();
          intent.putExtra("com.mivorio.dev476632.app488047.extra.SEEK_TO", progress);
          if (audioCacheService != null)
            audioCacheService.setProgress(item.uri, progress);
          showCacheStatus(CacheItem.CacheState.PLAYING);
          startAudioIntent(intent);
        }
        else if (!item.type.isLiveStream() && item.isRemote()) {
          if (audioCacheService != null) {
            if (audioCacheService.isCached(item.uri)) {
              Intent intent = new Intent("com.mivorio.dev476632.app488047.audio.action.PLAY",
                  null,
                  getApplicationContext(),
                  AudioService.class);
              intent.putExtra(
                  "com.mivorio.dev476632.app488047.extra.TRACK_INDEX",
                  trackIndex);
              intent.putExtra(
                  "com.mivorio.dev476632.app488047.extra.PLAYER_TYPE",
                  2);
              int progress = getSeekPosition();
              intent.putExtra("com.mivorio.dev476632.app488047.extra.SEEK_TO", progress);
              audioCacheService.setProgress(item.uri, progress);
              // The label is STREAMING if the service is already streaming this same file, and
              // PLAYING otherwise.
              showCacheStatus(audioService != null
                  && isCurrentFile(audioService.getCurrentItem().uri)
                  && audioService.isStreaming() ?
                  CacheItem.CacheState.STREAMING
                  : CacheItem.CacheState.PLAYING);
              startAudioIntent(intent);
            }
            else if (mode == PlayMode.STREAM) {
              Intent intent = new Intent("com.mivorio.dev476632.app488047.audio.action.PLAY",
                  null,
                  getApplicationContext(),
                  AudioService.class);
              intent.putExtra("com.mivorio.dev476632.app488047.extra.TRACK_INDEX",
                  trackIndex);
              intent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYER_TYPE",
                  2);
              int progress = getSeekPosition();
              intent.putExtra("com.mivorio.dev476632.app488047.extra.SEEK_TO", progress);
              audioCacheService.setProgress(item.uri, progress);
              // In the streaming branch the label is STREAMING by default and becomes PLAYING only
              // when the service reports it is playing this file from a local copy.
              showCacheStatus(audioService != null
                  && isCurrentFile(audioService.getCurrentItem().uri)
                  && audioService.isPlayingLocalFile() ?
                  CacheItem.CacheState.PLAYING
                  : CacheItem.CacheState.STREAMING);
              startAudioIntent(intent);
            }
            else {
              String uri = item.uri;
              // In download mode nothing happens when canDownload refuses, for example when the
              // file is already queued. Storage must be available, or a toast says it is not. The
              // bar position is stored before the download is queued, and a toast reports a queue
              // request that fails.
              if (canDownload(uri) && uri != null && uri.length() > 0) {
                if (ConnectivityUtil.isStorageAvailable()) {
                  audioCacheService.setProgress(item.uri, getSeekPosition());
                  if (!audioCacheService.enqueueDownload(uri, true))
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Listener for the play button and for the controls area while paused; it uses the mode read
   * from preferences in onStart.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      startPlayback(playbackMode);
      getActivityTitleForAnalytics();
    }
  }

  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  /**
   * Each listener is created once and kept, so updateControls can switch the controls area between
   * the same two objects.
   */
  private PlayClickListener playClickListener =
      new PlayClickListener();

  private PauseClickListener pauseClickListener =
      new PauseClickListener();

  /**
   * Sends the command first, then binds if the service is not yet bound; when the connection
   * arrives, onServiceConnected refreshes the seek bar. If the service is already bound, the seek
   * bar is refreshed at once.
   */
  private void startAudioIntent(Intent intent) {
    startService(intent);
    if (!serviceBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      updateSeekBar();
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast13433_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Leaves the reachability check to the shared checker, called with the fixed argument
   * "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this,
        "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Inflates the control strip into its stub, gives the play and pause buttons and the controls
   * area click listeners and context menus, finds classIndex, restores the track, loads the ad,
   * and sets the volume keys to adjust music.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast13433_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      // If inflation returns no view, the stub is hidden.
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (controlsView == null) controlsView = findViewById(R.id.buttons);
    if (controlsView != null)
      registerForContextMenu(controlsView);

    // Find this screen's position in the activity class lists
    if (classIndex == -1) {
      // Searches the two arrays in order. The labeled break leaves both loops at the first match,
      // so classIndex is the index inside whichever array matched first; for example, 3 in the
      // hidden list when the visible list does not contain the class.
      int[] classArrays = {R.array.activity_000_classes, R.array.hidden_activity_classes};
      int found = -1;
      search:
      for (int arrayId : classArrays) {
        String[] classNames = getResources().getStringArray(arrayId);
        String prefix = getPackageName() + ".";
        for (int index = 0; index < classNames.length; index++) {
          if ("com.mivorio.dev476632.app488047.Podcast13433".equals(prefix + classNames[index])) {
            found = index;
            break search;
          }
        }
      }
      classIndex = found;
    }

    // The saved track index is loaded here only when a playlist is already set; otherwise it stays
    // in trackIndex and onStart loads it.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
        loadTrack(trackIndex);
    }
    // Runs only with a playlist already set and no track chosen: it reads TRACK_INDEX from the
    // launch intent and takes the manager's current playlist before loading.
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast13433_PlaylistManager.getCurrentPlaylist();
        loadTrack(newTrackIndex);
      }
    }
    ActivityCleanup.loadContentAd(this, findViewById(R.id.contentAdLayout));
    // While this screen is in front, the hardware volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // White takes the theme-color path in applyToolbarColor.
    applyToolbarColor(Color.WHITE);
  }

  /**
   * Stream and Play break out to the code after the switch. All other handled items return
   * directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // When the item exists, this case breaks to the code after the switch, like Stream and Play;
      // with no playlist or no item it returns without doing anything. A new request code keeps
      // this PendingIntent apart from earlier ones. If the cache service is unbound, the same
      // request goes as an intent that starts the service.
      case Podcast13433.DOWNLOAD_AND_PLAY_MENU_INDEX: // Cache download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String title = audioItem.title;
            int requestCode = RequestCodes.next();
            PendingIntent playIntent = Podcast13433.buildPlayPendingIntent(
                this, playlist, trackIndex, title, requestCode);
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(
                  getCurrentUri(),
                  false,
                  true,
                  playIntent);
            } else {
              Intent intent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI",
                  getCurrentUri());
              intent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            break;
          }
        }
        return true;
      // Starts a download without autoplay. If the cache service is unbound, a DOWNLOAD intent
      // starts it.
      case Podcast13433.DOWNLOAD_MENU_INDEX: {// Cache download
        if (audioCacheService != null) {
          audioCacheService.enqueueDownload(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DOWNLOAD",
              null,
              getApplicationContext(),
              AudioCacheService.class);
          intent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI",
              getCurrentUri());
          intent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      // Does nothing while the cache service is unbound, whereas download and delete send an
      // intent in that case.
      case Podcast13433.STOP_DOWNLOAD_MENU_INDEX: // Cancel cache download
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case Podcast13433.STREAM_MENU_INDEX: // Stream
        startPlayback(PlayMode.STREAM);
        break;
      case Podcast13433.PLAY_MENU_INDEX: // Play with the preferred mode
        startPlayback(playbackMode);
        break;
      case Podcast13433.PAUSE_MENU_INDEX: // Pause
        // Pauses only when the service's current track is the shown one.
        if (isCurrentTrackPlaying())
          pausePlayback();
        return true;
      case Podcast13433.STOP_MENU_INDEX: // Stop
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.mivorio.dev476632.app488047.audio.action.STOP",
              null,
              getApplicationContext(),
              AudioService.class);
          startService(intent);
        }
        return true;
      // Seeks the service's current track to 0 and clears the saved position of the playlist's
      // current item, which need not be the shown track. The bar resets only when the shown track
      // is the service's current one.
      case Podcast13433.RESTART_MENU_INDEX: { // Rewind
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              audioCacheService.setProgress(currentItem.uri, 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case Podcast13433.DELETE_MENU_INDEX: // Delete cached copy
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentUri());
        }
        else {
          Intent intent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DELETE",
              null,
              getApplicationContext(),
              AudioCacheService.class);
          intent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI",
              getCurrentUri());
          startService(intent);
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService != null
        && playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null && audioItem.isRemote() &&
          !audioCacheService.isCached(getCurrentUri())) {
        // Add "Download and play" option
        if (downloadEnabled && canDownload(getCurrentUri())) {
          addMenuItem(menu, Podcast13433.DOWNLOAD_AND_PLAY_MENU_INDEX,
              R.string.audio_context_menu_download_and_play);
          // Add "Download" option
          addMenuItem(menu, Podcast13433.DOWNLOAD_MENU_INDEX,
              R.string.audio_context_menu_download);
        }
        // Add "Cancel download" option
        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, Podcast13433.STOP_DOWNLOAD_MENU_INDEX,
              R.string.audio_context_menu_cancel_download);
        }
        // Add "Stream" option
        if (getCacheState(getCurrentUri()) != CacheItem.CacheState.STREAMING
            && getCacheState(getCurrentUri()) != CacheItem.CacheState.DOWNLOADING
            && getCacheState(getCurrentUri()) != CacheItem.CacheState.DOWNLOADED
            && getCacheState(getCurrentUri()) != CacheItem.CacheState.PLAYING
            && getCacheState(getCurrentUri()) != CacheItem.CacheState.PAUSED) {
          addMenuItem(menu, Podcast13433.STREAM_MENU_INDEX,
              R.string.audio_context_menu_stream);
        }
        // Add "Pause" option
        if (isCurrentTrackPlaying() && audioService.isPlaying())
          addMenuItem(menu, Podcast13433.PAUSE_MENU_INDEX,
              R.string.audio_context_menu_pause);
        // Add "Stop" option
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, Podcast13433.STOP_MENU_INDEX,
              R.string.audio_context_menu_stop);
      }
      else {
        // Add "Play" option
        if (audioService != null) {
          // Play is offered unless this exact track is playing, so a paused or stopped track gets
          // Play.
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, Podcast13433.PLAY_MENU_INDEX,
                R.string.audio_context_menu_play);
          }
          // Add "Pause" option
          if (isCurrentTrackPlaying() && audioService.isPlaying())
            addMenuItem(menu, Podcast13433.PAUSE_MENU_INDEX,
                R.string.audio_context_menu_pause);
          // Add "Stop" option
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItem(menu, Podcast13433.STOP_MENU_INDEX,
                R.string.audio_context_menu_stop);
        }
        else {
          // With no service bound, isCurrentTrackPlaying is false, so the condition stops before
          // it touches audioService and Play is always added.
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, Podcast13433.PLAY_MENU_INDEX,
                R.string.audio_context_menu_play);
          }
        }
      }
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, Podcast13433.RESTART_MENU_INDEX,
            R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.isCached(getCurrentUri())) {
        addMenuItem(menu, Podcast13433.DELETE_MENU_INDEX,
            R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Keeps references to the four items that refreshGotoTrackItem, refreshDownloadMenu and
    // onPrepareOptionsMenu toggle. They stay null until the menu is created, and those methods
    // skip null items.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When share is enabled it is pinned to the toolbar with its icon; otherwise it is removed
    // from the menu.
    if (showShare) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else menu.removeItem(R.id.share);

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Loads the content ad again when the base class reports a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ActivityCleanup.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor) {
    // A swatch of -1 leaves the backgrounds unchanged; the text color is applied in either case.
    if (swatch != -1) {
      swatchColor = swatch;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(swatchColor);
      LinearLayout titleLayout = findViewById(R.id.episode_header);
      if (titleLayout != null)
        titleLayout.setBackgroundColor(swatchColor);
    }
    applyToolbarColor(textColor);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    // Cases that set intent break to startActivity at the end; all other cases return directly.
    switch (item.getItemId()) {
      // Loads the playlist's current track, or shows a toast when there is no current track or no
      // playlist.
      case R.id.goto_current_track: {
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            loadTrack(currentTrack);
          }
          else Toast.makeText(this,
              R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        return true;
      }
      case R.id.stop: {
        if (isPlaylistActive()) {
          Intent i = new Intent("com.mivorio.dev476632.app488047.audio.action.STOP",
              null,
              getApplicationContext(),
              AudioService.class);
          startService(i);
        }
       return true;
      }
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;
      // The shared text has the form "title (subtitle, album, date) uri"; missing parts are
      // dropped with their commas, and the brackets are left out when all three are missing. For
      // example, title "Ep 5", subtitle "Interview", no album and a date that parses give "Ep 5
      // (Interview, <date>) <uri>". A date that does not parse is left out but still produces the
      // brackets.
      case R.id.share: {
        String sharedText = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String text = audioItem.title;
            String subtitle = audioItem.subtitle;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasSubtitle || hasAlbum || hasDate) {
              text += " (";
              if (hasSubtitle) {
                text += subtitle;
                if (hasAlbum)
                  text += ", " + album;
                if (hasDate) {
                  Date pubDate = DateParser.parse(date);
                  if (pubDate != null)
                    text += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
                }
              } else {
                if (hasAlbum) {
                  text += album;
                  if (hasDate) {
                    Date pubDate = DateParser.parse(date);
                    if (pubDate != null)
                      text += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                          DateUtils.FORMAT_SHOW_DATE
                              | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                else if (hasDate) {
                  Date pubDate = DateParser.parse(date);
                  if (pubDate != null)
                    text += DateUtils.formatDateTime(this, pubDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              text += ")";
            }
            text += " ";
            text += audioItem.uri;
            sharedText = text;
          }
          // With a playlist but no item at trackIndex, the shared title becomes empty; without a
          // playlist, the screen title is used.
          title = sharedText;
        }
        intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        break;
      }
      // Same steps as the Rewind context menu item.
      case R.id.rewind: {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              audioCacheService.setProgress(currentItem.uri, 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      // Same download path as the context menu's Download item.
      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.enqueueDownload(getCurrentUri(), false);
        } else {
          Intent downloadIntent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DOWNLOAD",
              null,
              getApplicationContext(),
              AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI",
              getCurrentUri());
          downloadIntent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      }
      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }
      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentUri());
        } else {
          Intent deleteIntent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DELETE",
              null,
              getApplicationContext(),
              AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI",
              getCurrentUri());
          startService(deleteIntent);
        }
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
    startActivity(intent);

    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean active = playlist.isSameAs(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(active &&
            currentTrack != -1 && currentTrack != trackIndex);
      }
      else gotoTrackItem.setVisible(false);
    }
    // Cancel here covers QUEUED as well as DOWNLOADING.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean showDownload = item != null && item.isRemote() && !audioCacheService.isCached(uri);
      if (downloadItem != null)
        downloadItem.setVisible(showDownload && canDownload(getCurrentUri()));
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(getCurrentUri()));
      if (deleteItem != null)
        deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
    }
    else {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Remember the selected track
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onStart() {
    // Loads the playlist and track, reads the preferred play mode, binds both services, registers
    // the three receivers and syncs the seek bar. onStop releases these bindings and receivers.
    super.onStart();
    // A track kept from before takes precedence over the launch intent; an intent index of -1
    // loads nothing.
    if (playlist == null)
      playlist = Podcast13433_PlaylistManager.getCurrentPlaylist();
    if (playlist != null) {
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1)
            loadTrack(newTrackIndex);
        }
      }
    }
    playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service
    if (!serviceBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev476632.app488047.audio.action.START",
          null,
          getApplicationContext(),
          AudioService.class);
      intent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYER_TYPE",
          2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is both started and bound, so it keeps running after onStop unbinds it. If
    // it is still bound, only its cache files are set again.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent cacheIntent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.START",
          null,
          getApplicationContext(),
          AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Podcast13433_cache.dat");
    }

    // Each receiver is created and registered once per start. onStop unregisters it and sets the
    // field to null, so the next onStart registers a new one.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev476632.app488047.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev476632.app488047.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev476632.app488047.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev476632.app488047.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null)
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    }
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
    }
    // Sync the seek bar with the service state
    updateSeekBar();
  }

  /**
   * Saves the cache through AudioCacheService.saveCacheOrStart, then unbinds each bound service
   * and clears its flags so that the next onStart binds again. It also unregisters all receivers
   * and drops the cached status and seek bar views.
   */
  @Override
  public void onStop() {
    super.onStop();
    AudioCacheService.saveCacheOrStart(this, audioCacheService);
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    statusText = null;
    seekBar = null;
  }

  /**
   * On connect, the screen either hands its playlist to the service or takes the service's. If the
   * service has no playlist or an empty one, it gets this one. If the two match, this screen takes
   * the service's instance so both share one current index. A different playlist replaces the
   * service's only when that playlist is not preparing, playing or paused. A screen with no
   * playlist of its own takes the service's when player type is 2 and its detail class or owner id
   * matches this class, then loads its current track.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.service.get();
      // The binder holds a reference that may already be empty; in that case the connection is
      // treated as not made.
      if (audioService == null) return;
      serviceBound = true;
      updateSeekBar();
      if (playlist != null) {
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist == null || activePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          if (playlist.isSameAs(activePlaylist)) {
            playlist = activePlaylist;
          } else {
            AudioService.PlaybackState state = activePlaylist.playbackState;
            if ((state != AudioService.PlaybackState.Preparing)
                && (state != AudioService.PlaybackState.Playing)
                && (state != AudioService.PlaybackState.Paused)) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        supportInvalidateOptionsMenu();
        // When the connection arrives while the shown track is paused in the service, the time
        // starts blinking again.
        if (audioService != null
            && playlist.getCurrentIndex() == trackIndex
            && audioService.playbackState == AudioService.PlaybackState.Paused) {
          AudioItem item = playlist.getCurrentItem();
          if (item != null
              && item.isSameAs(audioService.getCurrentItem()))
            startBlink();
        }
      }
      else {
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null
            && activePlaylist.size() > 0) {
          if (audioService.getPlayerType() == 2) {
            String activityClassName = Podcast13433_Episode.this.getClass().getName();
            if (activityClassName.equals(activePlaylist.detailActivityClassName)
              || activityClassName.contains(activePlaylist.ownerId)) {
              playlist = activePlaylist;
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * On connect, points the cache at its data files and shows the cache status of the shown item.
   * Unless the service is playing this track, it also restores the item's saved position. The menu
   * is synced last.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.service.get();
      // cacheBound is set even when the reference is empty, so onStop still unbinds.
      cacheBound = true;
      if (audioCacheService != null) {
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preload("Podcast13433_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            refreshCacheStatus(item.uri);
            boolean active = (audioService != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrack == trackIndex);
            if (!active)
              restorePlaybackProgress(item.uri);
          }
          refreshDownloadMenu();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * A new launch intent replaces the stored one and takes the manager's current playlist if there
   * is one. It then loads the intent's TRACK_INDEX; -1 keeps the shown track.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist newPlaylist =
        Podcast13433_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
        playlist = newPlaylist;
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1)
        loadTrack(newTrackIndex);
    }
  }

  /**
   * Stores the state, together with the service's current position when the audio service is
   * bound. Without the service the position stays -1 and only the state is stored.
   */
  private void saveProgressAndState(String filename,
                                 CacheItem.CacheState cacheState) {
    if (filename == null || audioCacheService == null
        || playlist == null) return;
    int position = -1;
    if (audioService != null)
      position = audioService.getCurrentPosition();
    if (position != -1)
      audioCacheService.setProgressAndStatus(filename, position, cacheState);
    else
  audioCacheService.setStatus(filename, cacheState);
  }

  /**
   * The bar hides once pos reaches total, for example 8000 of 8000, and shows for any lower value.
   */
  private void setDownloadProgress(int pos, int total) {
    if (downloadProgress == null)
      downloadProgress = findViewById(R.id.download_progress);
    if (downloadProgress != null) {
      downloadProgress.setMax(total);
      downloadProgress.setProgress(pos);
      downloadProgress.setVisibility(pos < total ? View.VISIBLE : View.GONE);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null)
      downloadProgress = findViewById(R.id.download_progress);
    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE);
  }

  private void applyToolbarColor(int textColor) {
    // Opaque white is replaced by the toolbar theme's primary text color. If the theme attribute
    // does not resolve, iconColor keeps its previous value, which starts as 0xDFFFFFFF.
    if (textColor == Color.WHITE) {
      int themeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createTheme(this, themeId));
        iconColor = textColor;
      }
    }
    else iconColor = textColor;
    // The chosen color tints both control icons and the text of the time, status, track and date
    // views.
    ImageView button = findViewById(R.id.play);
    if (button != null)
      button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    button = findViewById(R.id.pause);
    if (button != null)
      button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    TextView textView = findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(iconColor);
    textView = findViewById(R.id.status_text);
    if (textView != null)
      textView.setTextColor(iconColor);
    textView = findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(iconColor);
    textView = findViewById(R.id.track_text);
    if (textView != null)
      textView.setTextColor(iconColor);
    textView = findViewById(R.id.date_text);
    if (textView != null)
      textView.setTextColor(iconColor);
  }
}
