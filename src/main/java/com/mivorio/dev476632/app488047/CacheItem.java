/*
 * Holds one cached episode's record: a CacheState whose label is a string resource shown to the
 * user, the retained flag, the file path and a playback position.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;

/**
 * One record of an AudioCacheMap. retained means the downloaded file is in the cache, whatever
 * the state has moved on to; fileName is that file's path and progress the playback position in
 * milliseconds.
 */
public class CacheItem {
	/**
	 * The names travel as the STATUS extra and are read back with valueOf, so they must not change.
	 */
	public enum CacheState {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming);

		/**
		 * A string resource id, turned into text only in getLabel so it follows the context's
		 * current language.
		 */
		private final int label;

		CacheState(int label) {
			this.label = label;
		}

		public String getLabel(Context context) {
			return context.getString(label);
		}
	}

	public boolean retained;
	public CacheState state = CacheState.NONE;
	public String fileName;
	int progress;

	/**
	 * Gives a new object on each call, so a caller may change its fields without affecting anyone
	 * else.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
