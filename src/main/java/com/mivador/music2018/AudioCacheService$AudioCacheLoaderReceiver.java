package com.mivador.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acts only on results whose FILENAME equals loadingFile, so results for other or earlier loads
 * are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService a;
		
		/**
		 * Create a broadcast receiver for as long as the <b>service</b> is running.
		 * @param service {@link AudioCacheService}
		 */
		public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
			this.a = service;
		}
		
		@Override
		public void onReceive(Context ctx, Intent data) {
			final String action = data.getAction();
			
			if("com.mivador.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(a.loadingFile)){
					// The loaded file becomes the target of later saves and of the save in
					// onDestroy.
					a.pendingSaveFile = fName;
					a.cache = (AudioCacheMap) data.getParcelableExtra("com.mivador.music2018.extra.AUDIO_CACHE");
					if(fName.equals(a.pendingLoadFile)) a.pendingLoadFile = "";
					// The service's cache is replaced by the received map, and a new listener is
					// set on it.
					a.cache.setListener(new LoadedCacheListener(this));
					a.broadcastLoaded(fName);
					a.loading = false;
					a.loadingFile = "";
				}
			} else if("com.mivador.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(a.loadingFile)){
					// On cancel or error, the previous cache and pendingSaveFile stay as they
					// were.
					a.broadcastCancelled(fName);
					a.loading = false;
					a.loadingFile = "";
				}
			} else if("com.mivador.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(a.loadingFile)){
					a.broadcastError();
					a.loading = false;
					a.loadingFile = "";
				}
			}
		}
	}
