package com.mivador.music2018;

import android.os.Binder;

/**
 * Hands bound clients the running {@link AudioCacheService}.
 */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;
	
	public ServiceBinder(AudioCacheService service){
		this.service = service;
	}
	
	public AudioCacheService getService(){
		return service;
	}
}
