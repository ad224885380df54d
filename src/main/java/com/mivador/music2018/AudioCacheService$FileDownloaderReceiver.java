package com.mivador.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates only URIs tracked by the current cache. a.cache is used without a null check: onDestroy
 * unregisters this receiver before setting cache to null.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService a;
	
	/**
	 * Create a broadcast receiver for as long as the <b>service</b> is running.
	 * @param service {@link AudioCacheService}
	 */
	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
		this.a = service;
	}
	
	@Override
	public void onReceive(Context ctx, Intent data) {
		final String action = data.getAction();
		
		// DOWNLOADING is tested separately from the else-if chain below. The actions are distinct,
		// so at most one branch runs.
		if("com.mivador.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)){
			final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
			
			if(mURI != null && mURI.length() > 0 && a.cache.isTracked(mURI)){
				final String filePath = data.getStringExtra("com.mivador.music2018.extra.TO_PATH");
				
				a.cache.setStatus(mURI, CacheStatus.DOWNLOADING);
				a.broadcastDownloading(mURI, filePath);
			}
		}
		
		if("com.mivador.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)){
			final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
			
			if(mURI != null && mURI.length() > 0 && a.cache.isTracked(mURI)){
				final String filePath = data.getStringExtra("com.mivador.music2018.extra.TO_PATH");
				
				// The item is marked available before its status becomes DOWNLOADED.
				a.cache.setAvailable(mURI, true);
				a.cache.setStatus(mURI, CacheStatus.DOWNLOADED);
				final boolean autoplay = data.getBooleanExtra("com.mivador.music2018.extra.AUTOPLAY", false);
				a.broadcastDownloaded(mURI, filePath, autoplay);
			}
		} else if("com.mivador.music2018.FileDownloader.broadcast.CANCELLED".equals(action)){
			final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
			// A cancel only updates the status; clients get no broadcast.
			if(mURI != null && mURI.length() > 0 && a.cache.isTracked(mURI)) a.cache.setStatus(mURI, CacheStatus.CANCELLED);
		} else if("com.mivador.music2018.FileDownloader.broadcast.ERROR".equals(action)){
			final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
			
			if(mURI != null && mURI.length() > 0 && a.cache.isTracked(mURI)){
				a.cache.setStatus(mURI, CacheStatus.ERROR);
				final String errorMsg = data.getStringExtra("com.mivador.music2018.extra.ERROR_MESSAGE");
				// The downloader's message is forwarded when present. Otherwise a generic error
				// goes out with an empty FILE extra.
				if(errorMsg != null && errorMsg.length() > 0){
					//an error occurred, so the message is sent back to the client
					a.broadcastErrorFile(errorMsg);
				} else {
					a.broadcastError();
				}
			}
		}
	}
}
