package com.mivador.music2018;

/**
 * Sends each status change of the service's map out as a STATUS_CHANGE broadcast and to the
 * service's listener when a client has set one.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService a;
	
	public ServiceCacheListener(AudioCacheService service){
		this.a = service;
	}
	
	@Override
	public void onStatusChange(String uri, CacheStatus status){
		a.broadcastStatusChange(uri, status);
		if(a.listener != null) a.listener.onStatusChange(uri, status);
	}
}
