package com.mivador.music2018;

/**
 * The states of one cached item, from tracking (NONE) through a download to READY.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
