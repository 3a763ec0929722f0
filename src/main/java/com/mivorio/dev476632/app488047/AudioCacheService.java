/*
 * Keeps one in-memory AudioCacheMap for the current cache file and drives four helper services
 * around it: AudioCacheLoader fills maps from disk, AudioCacheSaver writes them back,
 * FileDownloader fetches audio into the cache directory, and AudioCacheUpdater records finished
 * downloads into a cache file that is no longer current. Requests come in as start commands or
 * direct calls from bound clients. Results come back as local broadcasts to four inner receivers,
 * which update the map and re-broadcast them to the app. The string fields currentFilename,
 * loadingFilename, savingFilename and pendingFilename hold the cache file in use and any load or
 * save in flight. lastChangeTime and lastSaveTime decide whether a save is due, and
 * activeDownloads with foregroundCount keep the download notification up until the last download
 * ends. A static registry maps file names to maps, so a map can be found by name after the service
 * has moved to another file.
 */
package com.mivorio.dev476632.app488047;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheSource {
	/**
	 * One id for every download, so startForeground and the progress updates replace a single
	 * notification instead of adding more.
	 */
	public static final int NOTIFICATION_ID_MEDIA = R.id.audio_download_notification;

	/**
	 * Actions read by onStartCommand.
	 */
	public final static String ACTION_START = "com.mivorio.dev476632.app488047.AudioCache.action.START";
	public final static String ACTION_LOAD_CACHE = "com.mivorio.dev476632.app488047.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.mivorio.dev476632.app488047.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev476632.app488047.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev476632.app488047.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev476632.app488047.AudioCache.action.DELETE";

	/**
	 * Actions of the broadcasts this service sends through LocalBroadcastManager; each is sent
	 * with category DEFAULT.
	 */
	public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev476632.app488047.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app488047.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev476632.app488047.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app488047.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_SAVED = "com.mivorio.dev476632.app488047.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app488047.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev476632.app488047.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev476632.app488047.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Extra keys shared by this service's start intents, the helper services' intents and the
	 * broadcasts it sends.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app488047.extra.FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev476632.app488047.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev476632.app488047.extra.PATH";
	public final static String EXTRA_STATUS = "com.mivorio.dev476632.app488047.extra.STATUS";
	public final static String EXTRA_FILE = "com.mivorio.dev476632.app488047.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app488047.extra.ERROR_MESSAGE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev476632.app488047.extra.MERGE_AND_DELETE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app488047.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev476632.app488047.extra.TO_PATH";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev476632.app488047.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev476632.app488047.extra.AUTOPLAY";

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this class creates.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	// Caches registered by their file name
	@SuppressWarnings("Java8MapApi")
	private static Map<String, AudioCacheMap> cacheRegistry;

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Handles AudioCacheLoader results for two kinds of load: a normal load of the current file,
	 * started through startLoader, and a merge-and-delete preload, started by preload. A preloaded
	 * file's entries are folded into the current map, and the file is then deleted and flagged so
	 * it is never preloaded again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					boolean loaded = false;
					if (mergeAndDelete) {
						// A preload of the file already in use is ignored. The loader is expected
						// to have registered the map it built under the preloaded name, which
						// getCache looks up here.
						if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
							@SuppressWarnings("StringEquality")
							AudioCacheMap otherCache = getCache(filename);
							if (otherCache != null) {
								if (otherCache != null) {
									otherCache.deleteListener = deleteListener;
									otherCache.statusListener = statusListener;
									// The current items are merged into the preloaded map, and
									// that map then becomes the current one under currentFilename.
									// The preloaded name is dropped from the registry below, so
									// the merged data lives only under the current file.
									if ((otherCache != cache) && (cache != null))
										otherCache.mergeFrom(cache);
									cache = otherCache;
									registerCache(currentFilename, cache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The file is deleted in the background, and the
								// result of that delete is not used.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new DeleteTask(new DeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
											// Does nothing
										}
									}).execute(path);
								}
								// Flags the file in SharedPreferences so preload skips it from now
								// on.
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
									cacheRegistry.remove(filename);
								loaded = true;
							}
						}
					} else {
						// A load result for a file that is no longer current is dropped without a
						// LOADED broadcast.
						boolean isCurrentFile = filename.equals(currentFilename);
						if (isCurrentFile) {
							// The loader has registered the loaded map, so switchCache finds it
							// and merges whatever the current map had gathered in the meantime.
							switchCache(filename, true);
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							loaded = true;
						}
					}
					if (loaded) {
						// Stamping a change makes hasPendingChanges true, so merged data gets
						// written back on the next save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Preloads never set loadingFilename, so only a normal load clears it.
						if (!mergeAndDelete)
							loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load this service is tracking is reported. Clearing loadingFilename
				// lets startLoader ask for the same file again.
				if ((filename != null) && (filename.equals(loadingFilename))) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing preload file is flagged so it is not tried again. A missing file on a
				// normal load is reported as an error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if ((filename != null) && (filename.equals(loadingFilename))) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from a preload are dropped without a broadcast.
				if ((!mergeAndDelete) && (filename != null) && (filename.equals(loadingFilename))) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only the file named in savingFilename counts. Each outcome
	 * clears savingFilename so startSaver accepts that file again, then starts any load held in
	 * pendingFilename, so that load never overlaps the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					// The time the save was asked for, so a change made while it ran stays pending.
					lastSaveTime = intent.getLongExtra("com.mivorio.dev476632.app488047.extra.TIMESTAMP", 0L);
					broadcastSaved(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastError();
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which writes a download into a cache file other than
	 * the current one. Only SAVED is broadcast to the app; CANCELLED and ERROR just release the
	 * foreground hold taken for that download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra(EXTRA_PATH);
					// The autoplay PendingIntent is fired before the bookkeeping. A PendingIntent
					// that was already cancelled is skipped.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) { }
						}
					}
					// A key still tracked as active holds one unit of foregroundCount, which is
					// released here. Keys that are not tracked get only the broadcast.
					if (isActiveDownload(key)) {
						if (activeDownloads != null) {
							activeDownloads.remove(key);
							if (activeDownloads.isEmpty())
								activeDownloads = null;
						}
						broadcastDownloaded(key, path);
						// When the last download ends, the count is clamped at 0, pending changes
						// are saved and the notification is removed. For example, two downloads
						// give a count of 2: the first finish leaves 1 and keeps the notification,
						// and the second brings it to 0 and stops the foreground state.
						if (--foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0) && (isActiveDownload(key))) {
					if (activeDownloads != null) {
						activeDownloads.remove(key);
						if (activeDownloads.isEmpty())
							activeDownloads = null;
					}
					if (--foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0) && (isActiveDownload(key))) {
					if (activeDownloads != null) {
						activeDownloads.remove(key);
						if (activeDownloads.isEmpty())
							activeDownloads = null;
					}
					if (--foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

		}
	}

	/**
	 * Handles FileDownloader events. The cache file name in each event is the currentFilename
	 * stamped by enqueueDownload, so isCurrentFile tells whether the download belongs to the map
	 * in use now. Events for other files are still applied when the current map contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = ((cacheFilename != null) && (cacheFilename.equals(currentFilename)));
			if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// activeDownloads is a set, so a repeated DOWNLOADING event for the same URI
					// adds nothing.
					addActiveDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrentFile || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The retained flag is set before the status, so anything reacting to the
						// DOWNLOADED status change already sees the item retained.
						cache.setRetained(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) { }
							}
						}
						// Worked out before the removal below, because after it isActiveDownload
						// would return false.
						boolean dismissNotification = isCurrentFile || isActiveDownload(fromUri);
						if (activeDownloads != null) {
							activeDownloads.remove(fromUri);
							if (activeDownloads.isEmpty())
								activeDownloads = null;
						}


						broadcastDownloaded(fromUri, toPath);

						if (dismissNotification) {
							if (--foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

					if (!isCurrentFile) {
						// The download belongs to another cache file, so let the updater record it there
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The forwarded intent needs the cache name, URI and path. It carries
						// every original extra, such as the autoplay ones, and then sets the key
						// and path explicitly.
						if ((cacheFilename != null) && !cacheFilename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
								Intent updaterIntent = new Intent("com.mivorio.dev476632.app488047.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								if (intent != null)
									updaterIntent.putExtras(intent.getExtras());
								updaterIntent.putExtra("com.mivorio.dev476632.app488047.extra.AUDIO_CACHE_FILENAME", cacheFilename);
								updaterIntent.putExtra(EXTRA_KEY, fromUri);
								updaterIntent.putExtra(EXTRA_PATH, toPath);
								ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {

					// Both counts default to 0 when the extra is absent. They are narrowed to int
					// for NotificationCompat.setProgress.
					long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app488047.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app488047.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String message = "";
					// The notification shows only the file name part of the path. For example,
					// "/data/x/cache/a1.tmp" becomes "a1.tmp". A path with no '/' is split at the
					// last '\\', and a path with neither separator is shown whole.
					if (path != null) {
						message = path;
						int start = path.lastIndexOf('/');
						if (start < 0)
							start = path.lastIndexOf('\\');
						if (start >= 0)
							message = path.substring(start + 1);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(message)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Reusing NOTIFICATION_ID_MEDIA updates the foreground notification in place.
					notificationManager.notify(NOTIFICATION_ID_MEDIA, notification);
				}
			} else if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Marks the item CANCELLED and releases its foreground hold. Unlike DOWNLOADED, no
				// broadcast of its own is sent here.
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					boolean dismissNotification = isCurrentFile || isActiveDownload(fromUri);
					if (activeDownloads != null) {
						activeDownloads.remove(fromUri);
						if (activeDownloads.isEmpty())
							activeDownloads = null;
					}
					if (dismissNotification) {
						if (--foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app488047.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A message from the downloader goes out together with the URI. Without one,
					// the generic error carries an empty file.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					boolean dismissNotification = isCurrentFile || isActiveDownload(fromUri);
					if (activeDownloads != null) {
						activeDownloads.remove(fromUri);
						if (activeDownloads.isEmpty())
							activeDownloads = null;
					}
					if (dismissNotification) {
						if (--foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * External listener that receives each status change forwarded by statusListener, when it is
	 * non-null.
	 */
	private StatusListener listener;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * An empty string means no cache file has been chosen yet. Only switchCache changes it.
	 */
	private String currentFilename = "";
	/**
	 * The file with a save in flight, or "" when there is none. startSaver refuses to start a
	 * second save of the same file.
	 */
	private String savingFilename;
	/**
	 * The file with a normal load in flight, or "" when there is none. startLoader refuses a
	 * duplicate request.
	 */
	private String loadingFilename;
	/**
	 * A load deferred until the current save finishes. The saver receiver starts it once the save
	 * ends, whatever the outcome.
	 */
	private String pendingFilename = "";
	/**
	 * Change and save times in milliseconds. lastSaveTime comes from the TIMESTAMP echoed back by
	 * the saver.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * URIs this service is downloading for the current file. It is null whenever empty: created by
	 * addActiveDownload and reset to null by each receiver when the last entry goes.
	 */
	private Set<String> activeDownloads;

	private NotificationManager notificationManager;
	/**
	 * Number of downloads holding the foreground notification. It is raised by
	 * startForegroundNotification, lowered as downloads end, and never drops below 0.
	 */
	private int foregroundCount;
	/**
	 * Built once and reused, so progress updates only change the text and bar of the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Attached to every map this service uses, and turns the map's delete results into DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String filename, boolean success) {
			if (success) {
				broadcastDeleted(key, filename);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};
	/**
	 * Created with the instance, so getters have a map even before any cache file is chosen.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	private void addActiveDownload(String fromUri) {
		if (activeDownloads == null)
			activeDownloads = new ArraySet<>();
		activeDownloads.add(fromUri);
	}

	/**
	 * The "audio_cache" channel id must match the channel created in onCreate on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					.setTicker("");
		}
		return notificationBuilder;
	}

	private void startForegroundNotification(android.app.Notification notification) {
		// Each increment is paired with one decrement in a receiver when that download ends.
		foregroundCount++;
		startForeground(NOTIFICATION_ID_MEDIA, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set here in onCreate, so it is in place before any ConnectivityUtil.isOnline call this
		// service makes.
		ConnectivityUtil.context = getApplicationContext();

		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The channel is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or the shared EMPTY placeholder is swapped for a fresh map before the
		// status listener is attached.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		cache.statusListener = statusListener;

		// Each receiver is registered once per instance, with a filter for exactly the actions its
		// onReceive handles. Registering the saver and loader receivers also resets savingFilename
		// and loadingFilename to "", so the duplicate checks in startSaver and startLoader begin
		// from no work in flight.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper result can reach the map after it is released
		// below.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is nulled. It uses the current map and name, and startSaver
		// registers the map so it can still be found by name after this instance is gone.
		saveIfChanged();

		// The map may stay in the static registry, so its listeners are detached to stop it
		// calling back into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system does not recreate the service with a null intent after
		// killing it.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Does nothing, only to start service
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name falls back to the current file. If both are empty, startSaver ignores
			// the request.
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Without ONLY_IF_CHANGED the save always starts, unless that file is already being
			// saved.
			if (!onlyIfChanged || hasPendingChanges())
				saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
				filename = currentFilename;
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Not implemented
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// OVERWRITE skips the already-cached shortcut in enqueueDownload, and autoplay data is
			// passed through to the downloader.
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app488047.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			// The boolean result of deleteFile is not used here.
			deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	public void setProgress(String fromUri, int progress) {
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	public void setStatus(String key, final CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	/**
	 * Every status change stamps lastChangeTime, which makes hasPendingChanges true until a later
	 * save. It then broadcasts STATUS_CHANGE with the enum name and forwards the change to the
	 * external listener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void setStatus(String fromUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(fromUri, status.name());
			if (AudioCacheService.this.listener != null)
				AudioCacheService.this.listener.setStatus(fromUri, status);
		}
	};

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * With a live instance, the save runs directly. Otherwise the service is started with
	 * SAVE_CACHE and ONLY_IF_CHANGED set.
	 */
	static void saveCacheOrStart(Context context, AudioCacheService service) {

		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * Saves only the current file, and only when a change happened after the last save request.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	private void broadcastStatusChanged(String file, String status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE marks an error that is not tied to any item.
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastErrorMessage(String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Compares two millisecond stamps. Example: a save requested at 1050 ends with lastSaveTime
	 * 1050; a change at 1100 during that save leaves 1100 > 1050, so it stays pending, while with
	 * no later change the result is false.
	 */
	private boolean hasPendingChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*
	Get Status
	 */
	@Override
	public CacheItem.CacheState getStatus(String fromUri) {
		// Once onDestroy has released the map, every item reads as NONE.
		return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	/*
	Get Progress
	 */
	@Override
	public int getProgress(String fromUri) {
		// -1 stands for no progress when there is no map.
		return (cache != null) ? cache.getProgress(fromUri) : -1;
	}

	/*
	Get AudioCacheMap Directory
	 */
	public String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	public CacheItem getCacheItem(String fromUri) {
		return (cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	public boolean contains(String fromUri) {
		return cache != null && cache.contains(fromUri);
	}

	public boolean isCached(String fromUri) {
		return cache != null && cache.isCached(fromUri);
	}

	/*
	Get file path
	 */
	public String getFilePath(String fromUri) {
		return (cache != null) ? cache.getFilePath(fromUri) : "";
	}

	/*
	Get the cache key
	 */
	public String getKey(String fromUri) {
		return (cache != null) ? cache.getKey(fromUri) : "";
	}

	public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
		if (cache != null)
			cache.setProgressAndStatus(fromUri, progress, status);
	}

	/**
	 * Returns true only when the service is online and the URI is cached, even when the stored
	 * path is empty and nothing is deleted. An existing file is deleted in the background and its
	 * callback updates the item and broadcasts the result. A file already gone is reset to READY
	 * and not retained right away, without any broadcast.
	 */
	public boolean deleteFile(final String fromUri) {
		if (cache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				if (ConnectivityUtil.isOnline()) {
					if (cache.isCached(fromUri)) {
						final String filename = cache.getFilePath(fromUri);
						if ((filename != null) && (filename.length() > 0)) {
							File file = new File(filename);
							if (file.exists()) {
								DeleteTask.DeleteCallback callback = new DeleteTask.DeleteCallback() {
									@Override
									public void onResult(boolean success) {
										if (success) {
											cache.setRetained(fromUri, false);
											cache.setStatus(fromUri, CacheItem.CacheState.READY);
											broadcastDeleted(fromUri, filename);
										} else {
											broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
										}
									}
								};
								new DeleteTask(callback).execute(filename);
							} else {
								cache.setRetained(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/*
	Start a download of fromUri into the cache, unless it is already active or already cached
	 */
	public boolean enqueueDownload(final String fromUri, boolean autoplay) {
		return enqueueDownload(fromUri, false, autoplay, null);
	}

	/**
	 * An active download returns true at once, without a second notification. Every call that
	 * starts the downloader raises foregroundCount through startForegroundNotification.
	 */
	public boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already tracked as active skips every check below.
		if (isActiveDownload(fromUri))
			return true;

		// Show a foreground notification while downloading is in progress
		android.app.Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				// With overwrite false, a cached item whose file still exists is set to READY and
				// reported as ALREADY_IN_CACHE without downloading. A cached item whose file is
				// missing falls through and is downloaded again.
				if (!overwrite && cache.isCached(fromUri)) {
					String path = cache.getFilePath(fromUri);
					File file = new File(path);
					if (file.exists()) {
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, path);
						return true;
					}
				}

				// When offline, nothing is queued and the method returns false.
				if (ConnectivityUtil.isOnline()) {
					cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					(new File(cache.getCacheDirectory())).mkdirs();
					// The temp path is stored on the item first, and the value sent to the
					// downloader is read back from the map, so the two always agree.
					String filename = cache.getTempPath(fromUri);
					cache.setFilePath(fromUri, filename);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
					intent.putExtra("com.mivorio.dev476632.app488047.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Lets FileDownloaderReceiver tell later whether the result belongs to the map
					// still in use, or must be forwarded to AudioCacheUpdater for this file.
					intent.putExtra("com.mivorio.dev476632.app488047.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.mivorio.dev476632.app488047.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.mivorio.dev476632.app488047.extra.AUTOPLAY_INTENT", autoplayIntent);
					// The overwrite argument only decides whether the cached shortcut above is
					// skipped; the downloader always receives false here.
					intent.putExtra("com.mivorio.dev476632.app488047.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev476632.app488047.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					// The foreground notification is started before the downloader service, and
					// the URI is tracked as active right after.
					startForegroundNotification(notification);
					startService(intent);
					addActiveDownload(fromUri);
					return true;
				}
			}
		}
		return false;
	}

	/*
	Ask the FileDownloader to cancel a queued or running download
	 */
	public void cancelDownload(final String fromUri) {
		if (cache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				CacheItem.CacheState status = cache.getStatus(fromUri);
				if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
					Intent intent = new Intent("com.mivorio.dev476632.app488047.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra("com.mivorio.dev476632.app488047.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.mivorio.dev476632.app488047.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Null-safe: returns false when no downloads are tracked or the URI is null.
	 */
	final boolean isActiveDownload(String fromUri) {
		return ((activeDownloads != null) && (fromUri != null) && (activeDownloads.contains(fromUri)));
	}

	public void setRetained(String fromUri, boolean value) {
		if (cache != null)
			cache.setRetained(fromUri, value);
	}


	/**
	 * filename must be non-null, and an empty name is ignored. Switching away from an existing
	 * file registers and saves the old map under its own name, then switches without merging. With
	 * no current file yet, the switch merges, so items gathered before any file was chosen carry
	 * over into the new one.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename))
					return;
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					AudioCacheService.registerCache(currentFilename, cache);
					saveCache(currentFilename);
					switchCache(filename, false);
					return;
				}
			}
			switchCache(filename, true);
		}
	}

	/**
	 * Prefix for the not-found flags stored in the "AudioCacheService" preferences.
	 */
	public final static String NOTFOUND_FILENAME_PREFIX = "notfound_";
	/**
	 * Skips files flagged by markNotFound, such as "a.cache" under key "notfound_a.cache", and
	 * skips the current file. The loader is started directly with MERGE_AND_DELETE, bypassing
	 * loadingFilename, so a preload can run alongside a normal load.
	 */
	public void preload(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				String key = NOTFOUND_FILENAME_PREFIX + filename;
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean(key, false);
			}

			if ((!notFound) && (!filename.equals(currentFilename))) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * The flag is written with apply(), which returns before it reaches disk. This class never
	 * clears it.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			String key = NOTFOUND_FILENAME_PREFIX + filename;
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean(key, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * loadingFilename is set before the service starts, so a second request for the same file is
	 * dropped until the loader reports back.
	 */
	final void startLoader(String filename) {
		if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * The map is registered under the file name before the saver starts, so it can be found
	 * through getCache by that name. The TIMESTAMP comes back in the SAVED broadcast and becomes
	 * lastSaveTime.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(filename, cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra("com.mivorio.dev476632.app488047.extra.TIMESTAMP", System.currentTimeMillis());
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * On a registry hit, the registered map is reused: its listeners are rewired and the current
	 * map is optionally merged into it. On a miss, a fresh empty map is registered and the loader
	 * is started. When its LOADED arrives, this method runs again with merge on and finds the
	 * registered map. currentFilename is set last on both paths.
	 */
	private void switchCache(String filename, boolean mergeFromOld) {
		AudioCacheMap savedCache = getCache(filename);
		if (savedCache == null) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCache(filename, cache);
			startLoader(filename);
		} else {
			savedCache.deleteListener = deleteListener;
			savedCache.statusListener = statusListener;
			if (mergeFromOld && (cache != null) && (savedCache != cache))
				savedCache.mergeFrom(cache);
			cache = savedCache;
		}
		currentFilename = filename;
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
			return cacheRegistry.get(filename);
		return null;
	}

	/**
	 * ConcurrentHashMap rejects null values, so a null cache is treated as a removal. Null or
	 * empty names are ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();
			if (cacheRegistry != null) {
				if (cache != null)
					cacheRegistry.put(filename, cache);
				else
					cacheRegistry.remove(filename);
			}
		}
	}

}
