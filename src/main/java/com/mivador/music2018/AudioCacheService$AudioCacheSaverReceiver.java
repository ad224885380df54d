package com.mivador.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SAVED, CANCELLED and ERROR all clear the save state and then start any queued load. A failed or
 * cancelled save therefore still lets queueFile switch files.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService a;

		/**
		 * Create a broadcast receiver for as long as the <b>service</b> is running.
		 * @param service {@link AudioCacheService}
		 */
		public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
			this.a = service;
		}
		
		@Override
		public void onReceive(Context ctx, Intent data) {
			final String action = data.getAction();
			
			if("com.mivador.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				// Only the result for savingFile counts; results for other files are ignored.
				if(fName != null && fName.equals(a.savingFile)){
					a.broadcastSaved(fName);
					a.saving = false;
					a.savingFile = "";
					if(a.pendingLoadFile != null && a.pendingLoadFile.length() > 0){
						a.loadCache(a.pendingLoadFile);
						a.pendingLoadFile = "";
					}
				}
			} else if("com.mivador.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(a.savingFile)){
					a.broadcastCancelled(fName);
					a.saving = false;
					a.savingFile = "";
					if(a.pendingLoadFile != null && a.pendingLoadFile.length() > 0){
						a.loadCache(a.pendingLoadFile);
						a.pendingLoadFile = "";
					}
				}
			} else if("com.mivador.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(a.savingFile)){
					a.broadcastError();
					a.saving = false;
					a.savingFile = "";
					if(a.pendingLoadFile != null && a.pendingLoadFile.length() > 0){
						a.loadCache(a.pendingLoadFile);
						a.pendingLoadFile = "";
					}
				}
			}
		}
	}
