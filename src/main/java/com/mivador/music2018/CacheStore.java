/*
 * Declares the cache operations keyed by source URI: setters for an entry's progress, status,
 * availability and file path, matching getters, listener registration, and helpers that place
 * download files. AudioCacheMap implements it.
 */
package com.mivador.music2018;

/**
 * A store of cache items keyed by their source URI.
 */
public interface CacheStore {
	CacheItem getItem(String sourceURI);
	void setListener(CacheListener listener);
	void setProgress(String mURI, int progress);
	void setProgressWithStatus(String mURI, int progress, CacheStatus status);
	void setStatus(String mURI, CacheStatus status);
	void setAvailable(String mURI, boolean available);
	void setFilePath(String mURI, String filePath);
	boolean isTracked(String mURI);
	boolean isCached(String mURI);
	CacheStatus getStatus(String mURI);
	String getFilePath(String mURI);
	String getAlias(String mURI);
	String generateFilePath(String mURI);
	String getDirectory();
}
