/*
 * Shows a podcast episode list and lets the user play, stream, download, delete, share and inspect
 * episodes through an audio playback service and an audio cache service. The playlist comes from
 * one of two places: onCreate builds it straight from assets, or the PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts deliver it. Either way bindPlaylistToList hands it to the list
 * adapter. Each service connection either adopts the service's copy of the playlist or pushes its
 * own, then starts a CacheSyncTask that reconciles cache records with files and playback state on
 * a background thread. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves, cancels the sync, unbinds and unregisters in the reverse direction. The
 * playlist, audioService and cacheService fields are written by main-thread callbacks and read by
 * that background task.
 */
package com.mivorio.dev476632.app488047;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity acts as the adapter's item-click and item-menu listener, so row taps and row
 * context menus come back to onItemClick and onCreateItemContextMenu here. Menu selections are
 * then dispatched in onContextItemSelected.
 */
public class Podcast13433 extends MivorioActivity
        implements View.OnClickListener, PodcastListAdapter.OnItemClickListener, PodcastListAdapter.OnItemMenuListener {
    /**
     * Context menu group ids. onContextItemSelected dispatches on these, so they must stay
     * distinct. The episode screen's context menu uses the same actions' values as item ids.
     */
    private static final int SET_RINGTONE_MENU_INDEX        =  1;
    private static final int SET_NOTIFICATION_MENU_INDEX    =  2;
    private static final int SET_ALARM_MENU_INDEX           =  3;
    private static final int SHARE_MENU_INDEX               =  4;
    private static final int TRACK_INFO_MENU_INDEX          =  6;
    static final int DOWNLOAD_AND_PLAY_MENU_INDEX           = 11;
    static final int DOWNLOAD_MENU_INDEX                    = 12;
    static final int STOP_DOWNLOAD_MENU_INDEX               = 13;
    static final int STREAM_MENU_INDEX                      = 14;
    static final int PLAY_MENU_INDEX                        = 15;
    static final int PAUSE_MENU_INDEX                       = 16;
    static final int STOP_MENU_INDEX                        = 17;
    static final int RESTART_MENU_INDEX                     = 18;
    static final int DELETE_MENU_INDEX                      = 19;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio. AUDIO_ONLINE_DIALOG
     * is the progress dialog shown while track info is fetched, and TRACK_INFO_DIALOG shows the
     * result.
     */
    private static final int TRACK_INFO_DIALOG              = 2;
    private static final int AUDIO_ONLINE_DIALOG            = 3;
    /**
     * Permission request codes, mapped to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM in both downloadWithPermission and onRequestPermissionsResult. They share values
     * with the dialog ids but live in a separate namespace.
     */
    private static final int REQUEST_CODE_RINGTONE          = 1;
    private static final int REQUEST_CODE_NOTIFICATION      = 2;
    private static final int REQUEST_CODE_ALARM             = 3;
    /**
     * Passed only to startActivityForResult for the system write-settings screen. It stays apart
     * from the 1 to 3 permission codes because pendingRequestCode keeps the permission code during
     * the detour.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS    = 50;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0, an equal intent under the
     * same request code returns the existing token and keeps its old extras, so callers pass a
     * fresh requestCode to keep each episode's intent separate. The DOWNLOAD_AND_PLAY action hands
     * it to the cache service as the autoplay intent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, itemIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService that carries the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager's action prefix and an optional
     * title. It also attaches a PendingIntent that asks the playlist manager to load this screen's
     * saved playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app488047.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app488047.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast13433_PlaylistManager.getActionPrefix());
        // Adds the title only when it is non-empty, so a null or "" title leaves the extra absent
        // rather than empty.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev476632.app488047.extra.TITLE", title);

        // The load intent gets its own request code from RequestCodes.next(), separate from the
        // code used for the outer play PendingIntent.
        Intent restoreIntent = Podcast13433_PlaylistManager.createLoadIntent(context, "Podcast13433_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), restoreIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Static, so it applies to every instance. While false, onCreateItemContextMenu leaves out the
     * Download and Download-and-play entries but still offers Stop download and Stream.
     */
    private static boolean showDownloadOptions = true;

    /**
     * A single checker shared by all instances. isParentReachable asks it about this activity
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * cacheBindRequested is set when onStart calls bindService, and cacheBound is set once the
     * connection arrives. onStop unbinds when either flag is set, so a bind that has not connected
     * yet is still released.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService = null;
    private AudioCacheServiceReceiver cacheReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private LocalBroadcastManager localBroadcastManager = null;
    private CacheSyncTask cacheSyncTask = null;
    private View trackInfoView = null;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when no entry matches, and it is used to look up the activity label for the share text
     * fallback.
     */
    int activityIndex = -1;
    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents. showTrackInfo fills them and onPrepareDialog reads them. They
     * survive rotation through onSaveInstanceState, and an empty value hides that section of the
     * dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown,
     * consumed in onPrepareDialog, and cleared by showTrackInfo, by a cancel and by onDestroy. It
     * is saved as a parcelable so a rotation restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last item whose info fetch returned null stats. When a live stream's uri matches
     * it, the info dialog opens straight away with empty stats and makes no new network request.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes through the playlist manager's load and expand path rather than
     * being built from assets in onCreate. Only then does onStop save the playlist and onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    private boolean pendingFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, kept so a progress spinner can be attached to it. It is null
     * whenever the menu has not been built yet or the item was removed because needRefresh is
     * false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a spinner is owed but not yet shown. updateRefreshItem sets it when the menu item does
     * not exist yet, and onCreateOptionsMenu pays it off once the item appears. It is saved across
     * rotation under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across rotation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen. Both the OK button and a cancel clear
     * it, so a later rotation does not bring the dialog back.
     */
    boolean showingTrackInfo;

    private Playlist playlist = null;
    private AudioCacheSource audioCacheSource = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Updated only when onToolbarSwatchReady reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is saved in onSaveInstanceState so onCreate can put it
     * back into the title view.
     */
    private String statusText;

    /**
     * The request code and the item index of a sound request that waits for a permission. -1 in
     * both means nothing is pending. Every grant, denial, cancel and negative-button path resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Replaced in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    
    // Reused for repeat mode messages.
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int restoredSeekPosition = -536870913;
    /**
     * Same bound-versus-requested pair as the cache fields. playTrackAt also sets
     * audioBindRequested when it binds, so onStop releases that binding too.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * The ringtone, notification and alarm context actions run only while the matching flag is
     * true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled gates the Share entry in each row's context menu. shareMenuVisible decides
     * whether the toolbar share item is kept as an always-shown icon or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     * Track info results and dialog removal go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate. It stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    
    /**
     * Episode index from the "AutoPlayTrack" launch extra, with -1 meaning none. The first of the
     * audio connection and bindPlaylistToList to see it with both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Connects the audio service and reconciles playlists. If the service already holds a
     * non-empty playlist that isSameAs ours, this screen adopts the service's instance. If the
     * service holds nothing or an empty list, it is given ours. A different non-empty service
     * playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is a ServiceBinder whose service reference is unwrapped with get(), so
            // the cast assumes AudioService binds with that binder type.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioBound = true;
            // Nothing below runs until both the playlist and the service exist. An early
            // connection before the playlist loads is finished later by bindPlaylistToList.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means the current index and playbackState
                    // later read by the context menu are the service's own.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Take over the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheAvailable(true);

                        // If there's an adapter on the recycler view, update the playlist.
                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Reached when the service has no playlist or an empty one. The service takes
                    // ours as its current list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheAvailable(true);
                }

                // Sync the cache state with the playlist.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                // Any earlier sync is cancelled first so that only one CacheSyncTask walks the
                // playlist at a time. cancel(true) also interrupts it.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // Auto-start the selected track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    // Both requests are consumed here, so a reconnect later in this activity's
                    // life does not start the track again. Unlike bindPlaylistToList, this path
                    // does not check whether the service is free.
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }
            // goto_current_track visibility depends on audioService in onPrepareOptionsMenu, so
            // the menu is rebuilt once the service arrives.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared. The audioService reference is kept until onDestroy nulls it.
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    
    /**
     * Connects the cache service, points it at the cache files and gives the adapter the service
     * as its cache source. It then starts a sync so row states match the files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // onStart repeats these two calls when the service is already bound, so every start
            // reapplies the same current file and preload.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast13433_cache.dat");
            // Unlike the audio connection, this only marks the cache as available when the service
            // already holds a playlist matching ours. It never pushes a playlist.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    audioService.setCacheAvailable(true);
                }
            }
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(cacheService);

            // Sync the cache state with the playlist.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        // cacheService itself is not cleared here, only the adapter's source; onStop clears the
        // field.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheSource = null;
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(null);
        }
    };
    
    /**
     * Each run toggles the current-time label. blinkVisible is applied first and then flipped, so
     * starting from false the first run hides the label and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the playback position into the seek bar and time label. It reposts itself once a
     * second only while the service reports playing, so the loop stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The label then shows "0:00",
                    // while the seek bar still receives -1 as its progress.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(FormatUtils.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form title (artist, album, date) followed by the uri. For example,
     * title "Ep", no artist, album "Show" and a date give "Ep (Show, date) uri". With no title it
     * falls back to the uri alone. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.date;
                boolean artistAvailable = trackArtist != null && trackArtist.length() > 0;
                boolean albumAvailable = trackAlbum != null && trackAlbum.length() > 0;
                boolean yearAvailable = trackYear != null && trackYear.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or date
                // is present, and the pieces are joined by ", " in that order.
                if (artistAvailable || albumAvailable || yearAvailable) {
                    trackTitle += " (";
                    if (artistAvailable) {
                        trackTitle += trackArtist;
                        if (albumAvailable) {
                            trackTitle += ", ";
                            trackTitle += trackAlbum;
                        }
                        if (yearAvailable) {
                            // The raw date string goes through DateParser and is formatted as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(trackYear);
                            trackTitle += ", ";
                            trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (albumAvailable) {
                        trackTitle += trackAlbum;
                        if (yearAvailable) {
                            Date date = DateParser.parse(trackYear);
                            trackTitle += ", ";
                            trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (yearAvailable) {
                            Date date = DateParser.parse(trackYear);
                            trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    trackTitle += ")";
                }
                // Separates the title part from the uri that follows.
                if (trackTitle.length() > 0)
                    trackTitle += " ";
                trackDescription = trackTitle + item.uri;
            } else {
                // Reached when the title is missing or empty. The description is then the uri, or
                // stays "" if the uri is also missing.
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0)
                    trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Despite its name, this sets an episode as ringtone, notification or alarm sound once
     * WRITE_EXTERNAL_STORAGE is granted. Without the permission it either shows a rationale dialog
     * or requests it directly, and the result comes back through onRequestPermissionsResult using
     * the pending pair recorded here. With the permission it maps the request code to a
     * RingtoneManager type, calls setAsRingtone right away and clears the pair.
     */
    private void downloadWithPermission(int androidRequestCode, int itemIndex) {
        pendingRequestCode = androidRequestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pendingRequestCode field as it stands when OK
                                        // is tapped, so the code passed to requestPermissions is
                                        // whatever was last recorded.
                                        ActivityCompat.requestPermissions(Podcast13433.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // showPermissionDialog wires this one listener to both
                                    // buttons, so anything other than OK, Cancel included, drops
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // With no rationale to show, the system dialog is requested at once, and
                // onRequestPermissionsResult picks up from there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        androidRequestCode);
            }
        } else {
            // Write permission granted.
            int ringtoneType;
            // A request code other than the three sound codes sets nothing, but the pending pair
            // is still cleared below.
            switch (androidRequestCode) {
                case REQUEST_CODE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(itemIndex, ringtoneType);
                    break;

                case REQUEST_CODE_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(itemIndex, ringtoneType);
                    break;

                case REQUEST_CODE_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(itemIndex, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * given age limit in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver expands the playlist on the
     * latter.
     */
    private void loadPlaylist(long timeoutMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.action.LOAD", null,
                this, Podcast13433_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.FILENAME", "Podcast13433_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliseconds);
        startService(intent);
    }
    
    /**
     * Fills the track info fields from an item and its listener stats and swaps the progress
     * dialog for the info dialog. The work is posted to the UI handler because the task listener
     * may call in from elsewhere. Null stats mean the fetch failed, and the empty stats object
     * means there is nothing to show beyond the title.
     */
    private void showTrackInfo(AudioItem item, ListenerStats stats) {
        // Cleared before posting so that an onSaveInstanceState in between no longer saves the
        // item as still being fetched.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem pendingItem = item;
            final ListenerStats listenerStats = stats;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(AUDIO_ONLINE_DIALOG);
                    String shoutcastDescription;
                    // Compares by reference with the ListenerStats.empty() instance. Only real
                    // stats build the listener block.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A current song title is shown under the stream title after a blank line.
                        // For example, "Radio" with song "Tune" becomes "Radio", an empty line,
                        // then "Tune".
                        if (listenerStats.getSongTitle().length() > 0)
                            trackTitle = pendingItem.title + newLine + newLine + listenerStats.getSongTitle();
                        else
                            trackTitle = pendingItem.title;
                        // Any non-zero streamStatus reads as online. The block then lists current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastDescription = listenerStats.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        // Show the stream title only.
                        trackTitle = pendingItem.title;
                        shoutcastDescription = "";
                    }
                    trackShoutcast = shoutcastDescription;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every item shown through this path.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Only a null result counts as a failure. Recording the uri makes later
                    // live-stream requests for it skip the fetch and open the dialog with empty
                    // stats.
                    if (listenerStats == null && isNewFailure(pendingItem.uri))
                        lastFailedUrl = pendingItem.uri;
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons, so callers must switch on whichButton. The
     * cancel listener covers back presses and taps outside the dialog, which never reach the click
     * listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Needs a bound cache service and a non-empty file name before checking the disk.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * A null uri never counts as new. Any other uri counts unless it equals the last failed one;
     * for example, with lastFailedUrl "a", the uri "a" gives false and "b" gives true.
     */
    private boolean isNewFailure(String streamUrl) {
        return streamUrl != null && (!streamUrl.equals(lastFailedUrl));
    }

    /**
     * Detour for devices that need WRITE_SETTINGS. The pending pair is recorded, and OK opens the
     * system settings screen for this package. onActivityResult then rechecks canWriteSettings and
     * continues into downloadWithPermission with the stored pair.
     */
    private void requestWriteSettingsThenSave(int androidRequestCode, int itemIndex) {
        pendingRequestCode = androidRequestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app488047"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Moves the service onto the given playlist, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                // identical starts true and stays true only when our current playlist is the
                // service's object or matches it on every compared field, items included.
                Playlist current = playlist;
                boolean identical = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.sourcePath, current.sourcePath)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.description, current.description)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.detailActivityClassName, current.detailActivityClassName)) {
                            identical = false;
                        }
                    } else {
                        identical = false;
                    }
                }
                // When the playlists differ, the service is moved to the new list only if the new
                // list isSameAs the service's list. Otherwise the method returns and the service
                // keeps playing its own list.
                if (!identical) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at the service's
                    // current item. If the index is -1 or points elsewhere, the current item is
                    // looked up in the new list, first by equals and then by uri.
                    int serviceItemIndex = servicePlaylist.getCurrentIndex();
                    if (serviceItemIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceItemIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Search the new playlist for an equal item.
                            serviceItemIndex = -1;
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; ++i) {
                                    if (serviceItem.equals(newPlaylist.items.get(i))) {
                                        serviceItemIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Fallback lookup by uri when no item in the new list equals the
                            // service's item.
                            if (serviceItemIndex == -1)
                                serviceItemIndex = newPlaylist.indexOf(serviceItem.uri);
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(serviceItemIndex))
                        newPlaylist.setCurrentIndex(serviceItemIndex);
                }
                // Copies the live playback state into the playlist, where onCreateItemContextMenu
                // reads it to decide which play, pause and stop entries to offer.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, so the new list simply becomes
            // the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is stored in statusText so it survives rotation. The title view is looked up lazily
     * because onStop and playTrackAt drop the cached reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * Plays one episode through the service. It moves our playlist's cursor first, even when
     * nothing ends up playing, then needs both an adapter item at that index and a bound service.
     * recyclerView must already be set up by onCreate.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        // The service gets our playlist before the PLAY intent, so the track index in the intent
        // refers to this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheAvailable(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app488047.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                String fromUri = item.uri;
                int cachedPosition = cacheService.getProgress(fromUri);
                // A saved progress of 0 or more for the uri becomes SEEK_TO, so playback resumes
                // where it stopped. The rewind action resets that progress to 0.
                if (cachedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app488047.extra.SEEK_TO", cachedPosition);
                }
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // The play intent itself is used for binding, so a service started here also gets
            // connected and picks up the audio connection callbacks.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index with an item, an
     * item that is not a live stream, and, for TYPE_RINGTONE only, a cellular radio. Each failed
     * check shows a long toast. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the type. An index of -1 ends with the could-not-get-selected-item toast.
     */
    private void setAsRingtone(int itemIndex, int androidRingtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast13433.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(androidRingtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && androidRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast13433.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app488047.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev476632.app488047.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app488047.SetRingtoneService.RINGTONE_TYPE", androidRingtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Podcast13433.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast13433.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast13433.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(androidRingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other, so callers must pass a value already mapped from one of the sound request codes.
     */
    private String ringtoneTypeName(int androidRingtoneType) {
        int stringId;
        switch (androidRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + androidRingtoneType);
        }
        return getString(stringId);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", which gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion. A playlist is built from the assets with the current shuffle mode
     * and repeat off, and made the manager's current playlist. Then EXPAND is sent with the
     * resource array ids for files, titles, descriptions and types, and the manager is asked to
     * save the result. The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and both paths hide the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast13433_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.assetPath = "Podcast13433/podcast_playlist_0";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev476632.app488047.Podcast13433_Episode";
        Podcast13433_PlaylistManager.setCurrentPlaylist(playlistBuilder.load(this).build());

        // The four resource arrays are passed by id and are read by the manager service, not here.
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13433_track_files);
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13433_track_titles);
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13433_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13433_track_types);
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.FILENAME", "Podcast13433_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or marks it owed if the menu does not exist yet.
        updateRefreshItem();
    }
    
    /**
     * The adapter is created once and updated afterwards. Auto-play starts only when the
     * service is free, that is when it is stopped, or paused on a different playlist. The
     * request is consumed either way, so a later rebind does not retry it.
     */
    private void bindPlaylistToList() {
        // Without the list view nothing is bound, and pending auto-play requests stay in place for
        // the audio connection.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and as both listeners. The cache service may still be
            // null here and is set on the adapter later when it connects.
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService));

        } else {
            // Fill in with current playlist data.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheSource(cacheService);
            }
        }
        // Reapplied on each bind so a reloaded or expanded list returns to the saved scroll
        // position.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // servicePlaying only means the service holds this playlist, not that audio is
                // running. Paused on this playlist therefore counts as busy, while paused on
                // another playlist counts as free.
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceFree = audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaying);
                if (serviceFree) {
                    playTrackAt(autoPlayTrack);
                }
                // Consumed even when the service was busy, so the request is dropped rather than
                // retried later.
                autoPlayTrack = -1;
                pendingFirstTrack = false;
            } else if (pendingFirstTrack) {
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceFree = audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaying);
                if (serviceFree) {
                    playTrackAt(0);
                }
                pendingFirstTrack = false;
            }
        }
    }

    /**
     * Shuffle mode taken, in priority order, from our playlist, then from the bound service,
     * otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // If there's a current playlist, mimic its shuffle mode in the expand.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to the top of the
     * list, and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Written by savePlaybackState on pause and before a refresh.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its playback state name and
     * current index. commit() writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example a single tall row, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether playing, paused or stopped. prev and
     * next use it to choose between service actions and local cursor moves, and
     * AudioServiceReceiver uses it to ignore other lists.
     */
    private boolean isPlayingPlaylist() {
        // Is the service playing the same playlist we're showing?
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Treats a missing TelephonyManager as having a radio. Only PHONE_TYPE_NONE gives false, and
     * setAsRingtone then refuses the ringtone type.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A read-only mount counts as not mounted here, unlike in CacheSyncTask, which accepts
     * read-only storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Attaches the progress layout to the refresh item when it exists and clears the owed flag.
     * Otherwise it leaves refreshInProgress true for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }

    /**
     * Removes the spinner and clears the owed flag, so a later menu rebuild does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshInProgress = false;
    }

    /**
     * Hands our playlist to the manager as its current playlist, then asks it to write that
     * playlist to this screen's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.action.SAVE", null, this,
                Podcast13433_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app488047.PlaylistManager.extra.FILENAME", "Podcast13433_playlist.json");
        Podcast13433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode detail screen for a tapped row. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        
        Intent intent = new Intent(this, Podcast13433_Episode.class);
        // CLEAR_TOP brings an existing episode screen forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The playlist is shared through the manager's current playlist before launch, alongside
        // the TRACK_INDEX extra.
        Podcast13433_PlaylistManager.setCurrentPlaylist(playlist);
        
        ActivityCleanup.launch(this, new LaunchRunnable(this, intent));
    }

    /**
     * Builds a row's context menu. The action goes into the group id and the row position into the
     * item id, which is how onContextItemSelected recovers both. Playback and download entries
     * appear only while the cache service is bound, and Share depends only on shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // First branch: a downloadable remote item with no cached copy, where download and
                // stream choices make sense. Every other case, local or already cached, falls to
                // the play-centred branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheState cacheState;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while it streams; for
                        // example, state NONE gives both entries and state STREAMING gives only
                        // Download.
                        boolean canDownload = cacheService != null
                                && (cacheState = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_MENU_INDEX, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_MENU_INDEX, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // The cancel entry appears only during an active download.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(STOP_DOWNLOAD_MENU_INDEX, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a queued item can still be streamed.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(STREAM_MENU_INDEX, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack holds only when the service has this playlist and the row is
                    // its current item.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads live service state. The other branch reads the playlist's
                    // copied playbackState.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_MENU_INDEX, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_MENU_INDEX, position, 0, R.string.audio_context_menu_stop);
                        // Rewind for the current track needs a position past 0. For other rows it
                        // depends on saved cache progress instead.
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(RESTART_MENU_INDEX, position, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(RESTART_MENU_INDEX, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // playlist.playbackState is the state copied from the service, or the adopted service
                    // instance's own state, so it can trail the live player slightly.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered for every row except the current one while it is Playing.
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_MENU_INDEX, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause also appears during Preparing, and Stop appears in every state
                        // except Stopped.
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(PAUSE_MENU_INDEX, position, 0, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(STOP_MENU_INDEX, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(RESTART_MENU_INDEX, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(RESTART_MENU_INDEX, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache service reports as cached.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(DELETE_MENU_INDEX, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_INDEX, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13433_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Handles the return from the write-settings screen. It goes by canWriteSettings rather than
     * resultCode, and continues the pending sound request only when both halves of the pair are
     * still set. Every result is forwarded to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Granted: the next step is the storage permission check in
                // downloadWithPermission. Refused: the pending pair is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        downloadWithPermission(pendingRequestCode, pendingItemIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Null views and unknown ids do nothing.
     */
    public void onClick(View clickedView) {
        if (clickedView != null) {
            switch (clickedView.getId()) {
                // Play needs a bound service. It pushes our playlist, then plays its current
                // index, or index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev476632.app488047.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        Podcast13433.getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // If the service holds this playlist, it moves tracks itself. Otherwise only
                    // our own cursor moves and the rows redraw, without starting playback.
                    if (isPlayingPlaylist()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Podcast13433.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        // MANUAL is passed as the advance reason for user-driven skips.
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Podcast13433.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                    
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                    // becomes SEQUENTIAL. Only our playlist changes; the service and the
                    // preferences are not touched.
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    String shuffleText = null;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleText = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        shuffleText = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null)
                        playlist.shuffleMode = shuffleMode;
                    Toast.makeText(Podcast13433.this, shuffleText, Toast.LENGTH_SHORT).show();
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                    // mode reads as OFF, so a tap still sets ONE_TRACK on the service and in the
                    // preferences.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }
    
    /**
     * Runs a context action. The row position comes from the item id and the action from the group
     * id, and any position of -1 or unknown group is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                // All three sound actions take the same route: go straight to the storage
                // permission step when settings are writable, otherwise detour through the
                // write-settings screen first.
                case SET_RINGTONE_MENU_INDEX:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            downloadWithPermission(REQUEST_CODE_RINGTONE, position);
                        } else {
                            // Request WRITE_SETTINGS.
                            requestWriteSettingsThenSave(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;

                case SET_NOTIFICATION_MENU_INDEX:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            downloadWithPermission(REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            // Request WRITE_SETTINGS.
                            requestWriteSettingsThenSave(REQUEST_CODE_NOTIFICATION, position);
                        }
                    }
                    break;

                case SET_ALARM_MENU_INDEX:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            downloadWithPermission(REQUEST_CODE_ALARM, position);
                        } else {
                            // Request WRITE_SETTINGS.
                            requestWriteSettingsThenSave(REQUEST_CODE_ALARM, position);
                        }
                    }
                    break;

                // Shares describeTrack's text for the row, falling back to listening_to with the
                // activity label when that text is empty. A missing playlist or item shows a toast
                // instead.
                case SHARE_MENU_INDEX:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String description = describeTrack(trackItem);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex))
                                        : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Podcast13433.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast13433.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Only records the item and shows the progress dialog. onPrepareDialog for
                // AUDIO_ONLINE_DIALOG starts the actual fetch.
                case TRACK_INFO_MENU_INDEX:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(AUDIO_ONLINE_DIALOG);
                        }
                    }
                    break;

                // Only downloadable items that are not live streams qualify. A fresh request code
                // keeps this item's play intent from replacing another item's pending one.
                case DOWNLOAD_AND_PLAY_MENU_INDEX:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent autoplayIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                            if (autoplayIntent != null) {
                                // With a bound service the download is queued directly. Otherwise
                                // the cache service is started with a DOWNLOAD intent carrying the
                                // same autoplay details as extras.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                Podcast13433.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast13433.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same two routes as download-and-play, but with autoplay off and no play intent.
                case DOWNLOAD_MENU_INDEX:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; there is no intent fallback.
                case STOP_DOWNLOAD_MENU_INDEX:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case STREAM_MENU_INDEX:
                    // Deliberately fall through...
                case PLAY_MENU_INDEX:
                    // Stream and Play share playTrackAt. Whether audio comes from the network or
                    // the cache is left to the services.
                    playTrackAt(position);
                    Podcast13433.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and Stop act only on the service's current item of this same playlist, and
                // are ignored for any other row.
                case PAUSE_MENU_INDEX:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheAvailable(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case STOP_MENU_INDEX:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheAvailable(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewinds a track. The current item seeks to 0 and its saved progress is reset.
                // Any other item only has its saved progress reset, so the next playTrackAt passes
                // SEEK_TO 0; for example, saved progress 90000 becomes 0.
                case RESTART_MENU_INDEX:
                    if (audioService != null && playlist != null) {
                        boolean audioChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheAvailable(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            audioChanged = true;
                        } else if (cacheService != null) {
                            // Without a bound cache service, a row that is not current has nothing
                            // to reset and the list is not refreshed.
                            cacheService.setProgress(playlist.getUri(position), 0);
                            audioChanged = true;
                        }
                        if (audioChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, or through a DELETE intent to the
                // cache service otherwise. The DELETED broadcast then shows a toast.
                case DELETE_MENU_INDEX:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Sets up the list, restores saved dialog and status state, reads the auto-play extra and
     * obtains the playlist. Non-expandable playlists are built from assets and bound at once.
     * Expandable ones are loaded through the manager, or awaited if it is already busy, and arrive
     * by broadcast once onStart registers the receivers.
     */
    @Override
    public void onCreate(Bundle savedState) {
        boolean showTrackInfoNow = false;
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast13433_activity_title);

        // Set up list view.
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Discover which activity this one is.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            // Matches the full class name against the package name plus "." plus each array entry.
            // For example, entry "X" matches when the class is that package's X.
            for (int i = 0, n = classNames.length; i < n; ++i) {
                if (className.equals(packagePrefix + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        
        if (savedState != null) {
            showTrackInfoNow = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoNow;
            lastFailedUrl = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            // Track info must be restored if the dialog was showing or a fetch was still in
            // flight.
            showTrackInfoNow = showTrackInfoNow || pendingTrackInfoItem != null;
            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if (statusText != null)
                setStatusText(statusText);
            refreshInProgress = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. The index is consumed by the audio connection or
            // bindPlaylistToList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrack = false;
        
        // Fill in the playlist.
        if (!Podcast13433_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the saved playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable: show the refresh item and ask the manager to load. An age limit of 0 is
            // passed when track info is being restored, and one day otherwise.
            if (playlistExpandable) {
                needRefresh = true;
                if (showingTrackInfo || showTrackInfoNow)
                    loadPlaylist(0);
                else
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable: the playlist is built synchronously from the assets, repeat off,
                // with the current shuffle mode, and bound right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Podcast13433/podcast_playlist_0";
                builder.load(this);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev476632.app488047.Podcast13433_Episode";
                playlist = builder.build();

                bindPlaylistToList();
            }
        } else {
            // The manager is already loading or expanding. Only a fresh start recomputes
            // expandability, since a restored state already carries it, and a running expansion
            // gets its spinner.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Podcast13433_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Volume keys should raise and lower stream, not ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad loading happens here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        ActivityCleanup.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation  = display.getRotation();
    }
    
    /**
     * Creates the two dialogs. The progress dialog's cancel stops the running info task and
     * removes the dialog so it is rebuilt next time. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AUDIO_ONLINE_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel acts only while a task exists. After the task finishes, showTrackInfo has
                // already removed the dialog.
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(AUDIO_ONLINE_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                // The view is inflated once per dialog creation and filled on every showDialog by
                // onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK clears the flag just as a cancel does, so a later rotation does
                            // not reopen the dialog.
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear to avoid restoring after rotate, etc.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * shareMenuVisible and needRefresh. Any owed spinner is applied once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // If we don't show Share from the toolbar, remove it.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Pays off a spinner that was requested before the menu existed.
            if (refreshInProgress) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and true go to the base class's own menu handling.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        ActivityCleanup.loadContentAd(this, contentAdLayout);
    }
    
    /**
     * Cancelling the task keeps its listener from posting a dialog after the activity is gone.
     */
    @Override
    public void onDestroy() {
        // Cancel any track-in-progress request.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even when no task was running, so nothing pending outlives the activity.
        pendingTrackInfoItem = null;

        // Clear the service reference.
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles toolbar items. Any item that produced an intent starts it and counts as handled. The
     * shuffle items and unknown ids fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Same test as onPrepareOptionsMenu: the service must hold this playlist and the
                // playlist must have a current index.
                boolean servicePlaying = playlist != null && audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                if (servicePlaying && currentTrackIndex != -1) {
                    intent = new Intent(this, Podcast13433_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast13433_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                }
                handled = true;
                break;
                
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;

            // The scroll position is saved before expanding so bindPlaylistToList can restore it
            // when the new list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                Podcast13433.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                }
                break;

            // Each repeat item applies the mode without a toast, and counts as handled only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, unless it equals the no_track string,
            // followed by the current item's uri. For example, "Song" and uri "u" give the
            // listening_to text for "Song" followed by " u". Without that text it uses
            // describeTrack of our current item, and in the end the activity label.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasNowPlayingText()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description += getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (description.length() > 0)
                            description += " ";
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description += describeTrack(playlist.getCurrentItem());
                }
                // An empty description falls back to listening_to with the activity label.
                String shareText = description.length() == 0
                        ? getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex))
                        : description;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                }
                handled = true;
                break;

            // These two ids leave handled false, so they reach super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * The scroll position and playback state are persisted on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the track fields and hides any whose value is
     * null or empty. For the progress dialog, starts the fetch that fits the item: listener stats
     * for live streams, AssetInfoTask for bundled assets, StreamInfoTask otherwise. The result
     * always comes back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Views are filled only while the dialog is meant to be shown and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView;
                titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleToShow;
                    // An empty title shows the track_has_no_title string instead.
                    if (trackTitle != null && trackTitle.length() > 0)
                        titleToShow = trackTitle;
                    else
                        titleToShow = getString(R.string.track_has_no_title);
                    titleTextView.setText(titleToShow);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(
                        R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to where we were.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out;
                            // an immediate scrollTo would have no content height to scroll.
                            scrollView.post(new Runnable() {
                                public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == AUDIO_ONLINE_DIALOG) {
            // Get the track metadata.
            final AudioItem trackItem = pendingTrackInfoItem;
            // With no item to fetch, the progress dialog is removed on the next main-thread turn.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream that last failed is not fetched again; the dialog opens with
                    // empty stats and shows the title only.
                    if (isNewFailure(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ListenerStats stats) {
                                showTrackInfo(trackItem, stats);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ListenerStats.empty());
                    }
                    return;
                }
                pendingTrackInfoItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ListenerStats stats) {
                        showTrackInfo(trackItem, stats);
                    }
                };
                // Asset items are opened from the APK assets, prefixed by the playlist folder when
                // one is set; for example, folder "f" and uri "a.mp3" open "f/a.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String trackFilePath = trackItem.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                            trackFilePath = folder + "/" + trackFilePath;
                        AssetFileDescriptor descriptor = getAssets().openFd(trackFilePath);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the task is dropped and showTrackInfo
                        // runs with null stats, which records this uri as the last failure.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(trackItem, null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item gets its info from the stream at its uri.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(AUDIO_ONLINE_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto_current_track only when the service holds this playlist and it has a current
     * index, mirroring the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem trackItem = menu.findItem(R.id.goto_current_track);
        if (trackItem != null) {
            boolean enable = false;
            boolean servicePlaying = playlist != null && audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist());
            int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            if (servicePlaying && currentTrackIndex != -1) {
                enable = true;
            }
            trackItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the request is cancelled, grantResults is empty and nothing is set. The item index
     * comes from pendingItemIndex, written by downloadWithPermission. The pending pair is
     * cleared on every outcome, including denial and unrelated request codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
            case REQUEST_CODE_NOTIFICATION:
            case REQUEST_CODE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Set the audio file.
                    int androidRingtoneType = 0;
                    // Same request code to RingtoneManager type mapping as downloadWithPermission.
                    switch (requestCode) {
                        case REQUEST_CODE_RINGTONE:
                            androidRingtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;

                        case REQUEST_CODE_NOTIFICATION:
                            androidRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case REQUEST_CODE_ALARM:
                            androidRingtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // The item index was recorded before the system dialog and is cleared just
                    // below.
                    setAsRingtone(pendingItemIndex, androidRingtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Refreshes an expandable playlist on return to the screen. A manager status of EXPANDED
     * re-expands, SAVED reloads with a one-day limit, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityCleanup.cleanup();
            PlaylistStatus status = Podcast13433_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves track info, fetch and refresh state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // Saved so a rotation does not retry a stream whose info just failed.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll is captured only while the dialog shows. Otherwise the last value
        // stays in trackInfoScrollY and is not written.
        if (showingTrackInfo) {
            // Record current position in the description.
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    
    /**
     * Reads the play mode, binds both services and registers the four local receivers. Each step
     * is guarded by a flag or a null check, so repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound with a START action, not started. The cache service
        // below is both started and bound, so it keeps running after onStop unbinds.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev476632.app488047.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev476632.app488047.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioConnection,
                    BIND_AUTO_CREATE);
        }
        // BIND_IMPORTANT gives the cache service foreground-level priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev476632.app488047.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already connected: the cache file setup from onServiceConnected is reapplied on each
            // start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast13433_cache.dat");
        }
        // Receivers are null after each onStop, so every start registers fresh ones.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app488047.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app488047.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app488047.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app488047.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app488047.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app488047.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
    
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, stops the sync, unbinds both services, unregisters the receivers and drops views.
     * The audio binding flags are reset so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only save the playlist if it isn't being saved or expanded already.
        if (playlistExpandable &&
                !Podcast13433_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // Cancelled before unbinding so the background loop stops using the services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether connected or merely requested. audioService itself stays set until
        // onDestroy.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter's cache source is cleared before the cache service goes away.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource(null);
        // Called while cacheService still holds the bound instance, or null if the service never
        // connected.
        AudioCacheService.saveCacheOrStart(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;

        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up again. Hiding the spinner also clears
        // refreshInProgress, so it is not reapplied later.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A color of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies a repeat mode to the service and our playlist and stores its name as REPEAT_MODE. It
     * toasts only when text is given; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Stored in a shared preferences file with a fixed name rather than this activity's own
        // preferences.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev476632.app488047.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast instance is created lazily and reused, so quick taps replace its text
                // instead of queueing new toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app488047.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev476632.app488047.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with repeat off and the shuffle mode carried over, sync it with the service and bind it to
     * the list. NOT_LOADED triggers an expansion, and an ERROR with ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the service on this playlist if it was already using it.
                boolean audioServicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Computed from the old playlist before it is replaced, so the new list keeps that
                // playlist's shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager returns its current playlist through a static accessor; a null
                // leaves the screen unchanged.
                Playlist newPlaylist = Podcast13433_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    bindPlaylistToList();
                    // The loaded list is saved straight back to the JSON file.
                    savePlaylist();

                    // The service follows the new list when it had no playlist or was on the same
                    // one as before.
                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();	// Shuffle mode or repeat mode.
                }
            } else if ("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved; expand the playlist instead.
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Keep the service on this playlist if it was already using it.
                boolean audioServicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast13433_PlaylistManager.getCurrentPlaylist();
                // Same steps as LOADED, except there is no save, because the expand intent asked
                // the manager to save after expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    bindPlaylistToList();

                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();	// Shuffle mode or repeat mode.
                }
                // Hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev476632.app488047.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Reacts to cache service broadcasts. It redraws rows on status changes, shows a toast when a
     * file from this playlist is deleted, and re-syncs after either of this screen's cache files
     * loads. Error messages appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADED".equals(action)
                       || "com.mivorio.dev476632.app488047.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String itemUri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
                if (itemUri != null && itemUri.length() > 0 &&
                        playlist != null)
                    playlist.indexOf(itemUri);
            } else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.DELETED".equals(action)) {
                String itemUri = intent.getStringExtra(
                        "com.mivorio.dev476632.app488047.extra.FROM_URI");
                // The toast appears only for uris that belong to this playlist.
                if (itemUri != null && itemUri.length() > 0) {
                    if (playlist != null && playlist.indexOf(itemUri) != -1)
                        Toast.makeText(Podcast13433.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev476632.app488047.extra.FILENAME");
                // Only the two file names set up in onServiceConnected trigger a new sync; other
                // loads are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast13433_cache.dat"))) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app488047.AudioCache.broadcast.ERROR".equals(action)) {
                // Null or empty error messages produce no toast.
                String message = intent.getStringExtra(
                        "com.mivorio.dev476632.app488047.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast13433.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Reacts to audio service broadcasts only while the service holds this playlist. It redraws
     * rows on state changes, moves the seek bar and time label on position updates, and shows
     * errors in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped before any action is checked.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev476632.app488047.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev476632.app488047.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev476632.app488047.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(FormatUtils.formatMillis(currentPosition));
                }
            } else if ("com.mivorio.dev476632.app488047.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app488047.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app488047.broadcast.ERROR".equals(action)) {
                // Show the error in the status text view.
                String message = intent.getStringExtra(
                        "com.mivorio.dev476632.app488047.extra.ERROR_MESSAGE");
                // The error stays in statusText and so survives rotation.
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state for every playlist item. It runs off the main thread and reads the activity's
     * playlist, cacheService and audioService fields. It returns whether any record changed, so
     * onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dataChanged = false;
            // Does nothing without both a playlist and a bound cache service, and then returns
            // false.
            if (playlist != null && cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount is enough here, because only file existence is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are re-enqueued only while online.
                boolean queueDownloads = ConnectivityUtil.isOnline();
                if (audioService != null) {
                    // Is the current item still active?
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, playingPlaylist is false, so the
                    // active-item branch below is skipped for every item.
                    AudioItem activeItem = playingPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Make sure the cache records match the files and playback state.
                    int m = playlist.size();
                    // Checks isCancelled on each item, so onStop or a newer sync stops the walk
                    // between items.
                    for (int i = 0; i < m && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            // Fix up stale records.
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A retained record whose file is gone, or whose storage is
                                // unavailable, loses its retained mark.
                                if (cacheItem.retained) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setRetained(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not retained becomes retained
                                    // when its file exists, and is reset to NONE otherwise.
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setRetained(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // The state is read from the CacheItem fetched above, before any
                                // setStatus in this pass.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are enqueued again, but only downloadable items
                                // that are not live streams.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isActiveItem)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist is marked STOPPED. This covers
                                    // a service that switched tracks while the screen was away.
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The active item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingPlaylist && isActiveItem) {
                                CacheItem.CacheState status;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped or other state leaves the active item's record
                                    // unchanged.
                                    continue;
                                }
                                cacheService.setStatus(fromUri, status);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the stale-record pass runs; the continue
                    // statements skip items that need no change.
                    int m = playlist.size();
                    for (int i = 0; i < m && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            // Fix up stale records.
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A retained record with its file present is left alone. Otherwise
                                // it loses the retained mark.
                                if (cacheItem.retained) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setRetained(fromUri, false);
                                } else {
                                    // Records that are neither retained nor DOWNLOADED are not
                                    // touched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setRetained(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was changed above.
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // True when at least one record was changed in either pass.
            return dataChanged;
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Boolean result) {
            boolean dataChanged = result.booleanValue();
            // Rows are redrawn only for a sync that finished uncancelled and changed something,
            // and only while the list view exists.
            if (!isCancelled() && dataChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
