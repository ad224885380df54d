package com.mivador.music2018;

/**
 * Callback for every status change of a cache item.
 */
public interface CacheListener {
	void onStatusChange(String uri, CacheStatus status);
}
