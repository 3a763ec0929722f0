/*
 * Receives a cache record's source URI and its new state.
 */
package com.mivorio.dev476632.app488047;

/**
 * Told by an AudioCacheMap whenever the state of one of its records changes.
 */
public interface StatusListener {
	void setStatus(String fromUri, CacheItem.CacheState status);
}
