/*
 * Holds cache records per episode URI in an access-ordered LinkedHashMap capped at a size, and
 * writes them to a private file and reads them back through AtomicFile with Data streams. Reads
 * and writes go through synchronized methods. snapshot copies the records under the lock, so save
 * and mergeFrom work on a copy. The loader service fills a fresh map with load and registers it,
 * and the player reads isCached and getFilePath to choose a downloaded copy.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by episode URI. Setters create a missing record. At
 * most maxSize records are kept: the least recently used one is dropped, and a downloaded file it
 * retained is deleted and reported to the delete listener. Every method locks the map, because
 * the saver and the cache sync task reach it from worker threads.
 */
public class AudioCacheMap {
	/**
	 * Called from inside a put that evicts a record, so it runs on the writing thread while the
	 * map's lock is held.
	 */
	public interface DeleteListener {
		void onDelete(String key, String filename, boolean success);
	}

	/**
	 * A single shared instance with the default size; a write through it changes it for every
	 * holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Read at eviction time through AudioCacheMap.this, so a listener set later still takes
	 * effect.
	 */
	DeleteListener deleteListener;
	/**
	 * While null, status changes go unreported.
	 */
	StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCacheSize(), null);
	}

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order (true) moves a key to the newest end on every get or put, so the eldest
		// entry is the least recently used one; even a read such as getStatus reorders the map,
		// which is why reads take the lock too.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insert. Example: with maxSize 3, putting a fourth key gives size
				// 4, so the eldest record is dropped. With maxSize 0, each new record is dropped
				// at once.
				if (size() <= maxSize)
					return false;
				CacheItem item = eldest.getValue();
				// Only a retained record whose file still exists has its file deleted; the record
				// itself is dropped either way.
				if (item.retained && (item.fileName != null) && new File(item.fileName).exists()) {
					boolean deleted = new File(item.fileName).delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), item.fileName, deleted);
				}
				return true;
			}
		};
	}

	/**
	 * Callers hold the lock; a missing key gets a fresh record inserted, and that insert may evict
	 * the eldest record.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Copies of the records in least recently used order, taken under the lock.
	 */
	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = CacheItem.empty();
			item.state = entry.getValue().state;
			item.retained = entry.getValue().retained;
			item.fileName = entry.getValue().fileName;
			item.progress = entry.getValue().progress;
			copy.put(entry.getKey(), item);
		}
		return copy;
	}

	/**
	 * Records of other replace this map's records under the same key.
	 */
	void mergeFrom(AudioCacheMap other) {
		// snapshot takes and releases the other map's lock before this map's lock is taken, so the
		// two locks are never held together.
		Map<String, CacheItem> copy = other.snapshot();
		synchronized (this) {
			// putAll inserts through put, so a large merge can evict this map's older records
			// beyond maxSize.
			items.putAll(copy);
		}
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.progress : 0;
	}

	/**
	 * The shared podcasts folder, so downloads need no Context.
	 */
	String getCacheDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// A record that exists but is not retained counts as not cached.
		return (item != null) && item.retained;
	}

	synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// Returns an empty string, never null, when there is no record or no file name.
		return ((item != null) && (item.fileName != null)) ? item.fileName : "";
	}

	String getKey(String key) {
		return key;
	}

	synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		// Progress and status change within one hold of the lock, so a reader never sees the new
		// progress with the old state.
		item(key).progress = progress;
		setStatus(key, status);
	}

	synchronized void setRetained(String key, boolean retained) {
		item(key).retained = retained;
	}

	/**
	 * Only a different state is a change the status listener hears of.
	 */
	synchronized void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = item(key);
		// Setting the same state twice calls the listener only the first time; the listener runs
		// while the lock is held.
		if (item.state != status) {
			item.state = status;
			if (statusListener != null)
				statusListener.setStatus(key, status);
		}
	}

	/**
	 * A file in the cache folder named after the URI's file name, prefixed with the URI's hash so
	 * two episodes that end in the same name keep apart.
	 */
	String getTempPath(String key) {
		// guessFileName takes the URI's last segment. Example: a key ending in /ep.mp3 gives the
		// key's hash in hex, then _ep.mp3.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	synchronized void setFilePath(String key, String path) {
		item(key).fileName = path;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * Writes a copy of the records to the app's private file filename: their count, then per record
	 * key, state name, retained flag, file path and progress. The file is replaced only when the
	 * save runs to its end; a cancelled save returns and leaves the old file.
	 */
	void save(Context context, String filename, Cancelable cancel) throws IOException {
		// The copy is taken first, so the write loop runs without the lock and other threads can
		// keep updating the map.
		Map<String, CacheItem> copy = snapshot();
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream stream = file.startWrite();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			// The count is the copy's full size; a cancelled write stops early but is then
			// discarded, so a stored file always holds that many records.
			out.writeInt(copy.size());
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				if (cancel.isCancelled())
					break;
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.retained);
				out.writeUTF((item.fileName != null) ? item.fileName : "");
				out.writeInt(item.progress);
			}
			out.flush();
			// Checked again after the loop, so a cancel that comes after the last record still
			// discards the write.
			if (cancel.isCancelled()) {
				file.failWrite(stream);
				return;
			}
			file.finishWrite(stream);
		} catch (IOException e) {
			// failWrite discards the partial write and leaves any earlier file in place, and the
			// error is then rethrown.
			file.failWrite(stream);
			throw e;
		}
	}

	/**
	 * Reads what save wrote into this map. A missing file throws FileNotFoundException; a
	 * cancelled load stops early and returns.
	 */
	void load(Context context, String filename, Cancelable cancel) throws IOException {
		// openRead throws FileNotFoundException when nothing was saved under this name, before any
		// record is read.
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new AtomicFile(context.getFileStreamPath(filename)).openRead()));
		try {
			// Counts down from the stored count; a count of 0 or less reads nothing.
			for (int count = in.readInt(); (count > 0) && !cancel.isCancelled(); count--) {
				String key = in.readUTF();
				CacheItem item = CacheItem.empty();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.retained = in.readBoolean();
				// A stored empty path stays empty rather than null; getFilePath gives "" in both
				// cases.
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				// Each record is put under its own hold of the lock, so readers may see a partly
				// loaded map, and puts beyond maxSize evict as usual.
				synchronized (this) {
					items.put(key, item);
				}
			}
		} finally {
			// Closed even when a read fails or the data ends early.
			in.close();
		}
	}
}
