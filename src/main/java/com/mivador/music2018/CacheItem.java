package com.mivador.music2018;

/**
 * The state of one cache entry.
 */
public class CacheItem {
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean available;
	public String filePath = "";
	public String alias = "";
	
	/**
	 * @return CacheItem a new entry that tracks nothing
	 */
	public static CacheItem empty(){
		return new CacheItem();
	}
}
