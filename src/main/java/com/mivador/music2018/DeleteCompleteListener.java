package com.mivador.music2018;

/**
 * Finishes a {@link DeleteFileTask} for the service: a deleted file leaves its item unavailable
 * and READY and goes out as DELETED; a failed delete goes out as ERROR.
 */
public class DeleteCompleteListener {
	private final AudioCacheService service;
	private final String uri;
	private final String fileName;
	
	public DeleteCompleteListener(AudioCacheService service, String uri, String fileName){
		this.service = service;
		this.uri = uri;
		this.fileName = fileName;
	}
	
	void onDeleteComplete(boolean deleted){
		if(deleted){
			service.setAvailable(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, fileName);
		} else {
			service.broadcastErrorMessage(fileName, "Could not delete " + fileName);
		}
	}
}
