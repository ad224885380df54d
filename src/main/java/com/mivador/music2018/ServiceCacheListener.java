package com.mivador.music2018;

/**
 * Sends each status change of the service's map out as a STATUS_CHANGE broadcast and to the
 * service's listener when a client has set one.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;
	
	public ServiceCacheListener(AudioCacheService service){
		this.service = service;
	}
	
	@Override
	public void onStatusChange(String uri, CacheStatus status){
		service.broadcastStatusChange(uri, status);
		if(service.listener != null) service.listener.onStatusChange(uri, status);
	}
}
