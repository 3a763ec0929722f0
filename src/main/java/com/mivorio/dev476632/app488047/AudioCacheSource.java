/*
 * The two lookups a row makes by episode URI: its cache state and its download progress.
 */
package com.mivorio.dev476632.app488047;

/**
 * What a list row needs to show an episode's download state.
 */
public interface AudioCacheSource {
	CacheItem.CacheState getStatus(String fromUri);

	int getProgress(String fromUri);
}
