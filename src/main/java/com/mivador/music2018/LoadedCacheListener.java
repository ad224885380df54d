package com.mivador.music2018;

/**
 * The listener set on a map that the loader hands back, for the receiver's service.
 */
public class LoadedCacheListener extends ServiceCacheListener {
	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver){
		super(receiver.service);
	}
}
