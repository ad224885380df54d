/*
 * Keeps one CacheItem per source URI in a HashMap. A setter adds the entry the first time it
 * touches a URI, while a getter answers an untracked URI from a fresh default item and adds
 * nothing. setStatus is the only method that calls the listener, and setProgressWithStatus goes
 * through it. writeToParcel and CREATOR write and read the same fields in the same order, so a map
 * can be rebuilt from a Parcel or its bytes on disk. The listener is not written, so a rebuilt map
 * has none until setListener is called.
 */
package com.mivador.music2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache: source URI to {@link CacheItem}. A setter on an untracked URI starts tracking it, and
 * every status set is passed to the listener. It travels between the services as a Parcelable and
 * is written to disk as its Parcel bytes.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;
	
	private CacheItem item(String mURI){
		CacheItem item = items.get(mURI);
		if(item == null){
			item = new CacheItem();
			item.alias = mURI.substring(mURI.lastIndexOf('/') + 1);
			items.put(mURI, item);
		}
		return item;
	}
	
	@Override
	public CacheItem getItem(String sourceURI){
		final CacheItem item = items.get(sourceURI);
		// An untracked URI gets a throwaway default item, so the getters below never return null
		// and never start tracking.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public void setListener(CacheListener listener){
		this.listener = listener;
	}

	@Override
	public void setProgress(String mURI, int progress){
		item(mURI).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String mURI, int progress, CacheStatus status){
		// Progress is stored before the status, so a listener called from setStatus already finds
		// the new progress in the map.
		setProgress(mURI, progress);
		setStatus(mURI, status);
	}

	@Override
	public void setStatus(String mURI, CacheStatus status){
		item(mURI).status = status;
		// Status is the only change the listener hears about; progress, availability and path
		// changes are silent.
		if(listener != null) listener.onStatusChange(mURI, status);
	}

	@Override
	public void setAvailable(String mURI, boolean available){
		item(mURI).available = available;
	}

	@Override
	public void setFilePath(String mURI, String filePath){
		item(mURI).filePath = filePath;
	}

	@Override
	public boolean isTracked(String mURI){
		return items.containsKey(mURI);
	}

	@Override
	public boolean isCached(String mURI){
		return getItem(mURI).available;
	}

	@Override
	public CacheStatus getStatus(String mURI){
		return getItem(mURI).status;
	}

	@Override
	public String getFilePath(String mURI){
		return getItem(mURI).filePath;
	}

	@Override
	public String getAlias(String mURI){
		return getItem(mURI).alias;
	}

	/**
	 * A path in the cache directory that no file holds yet, so a new download never lands on an
	 * old file.
	 */
	@Override
	public String generateFilePath(String mURI){
		// The name is the URI's hashCode in hex, and a negative hash gives its unsigned form, for
		// example ffffffff for -1. If base exists, base_1, base_2 and so on are tried in turn, so
		// with base and base_1 taken the result is base_2. The path is only free at the moment of
		// the check.
		final String base = getDirectory() + File.separator + Integer.toHexString(mURI.hashCode());
		String path = base;
		for(int n = 1; new File(path).exists(); n++) path = base + "_" + n;
		return path;
	}

	@Override
	public String getDirectory(){
		// The directory is a music2018 folder under the shared Music directory, and this method
		// does not create it.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "music2018").getPath();
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags){
		// The count comes first, then six values per entry, with the status written as its enum
		// name; createFromParcel must read them back in exactly this order.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()){
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.available ? 1 : 0);
			out.writeString(item.filePath);
			out.writeString(item.alias);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>(){
		@Override
		public AudioCacheMap createFromParcel(Parcel in){
			final AudioCacheMap map = new AudioCacheMap();
			// Reads as many entries as the stored count. A status name that CacheStatus does not
			// define makes valueOf throw IllegalArgumentException, which AudioCacheLoader catches
			// as a RuntimeException.
			for(int n = in.readInt(); n > 0; n--){
				final CacheItem item = new CacheItem();
				map.items.put(in.readString(), item);
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.available = in.readInt() != 0;
				item.filePath = in.readString();
				item.alias = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size){
			return new AudioCacheMap[size];
		}
	};
}
