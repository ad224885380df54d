/*
 * Runs an Android service that keeps an in-memory audio cache map keyed by source URI, and
 * implements CacheStore by forwarding to that map, with fixed fallback values once onDestroy has
 * dropped it. Saving, loading and downloading are handed to separate services (AudioCacheSaver,
 * AudioCacheLoader, FileDownloader) through intents. Their result broadcasts come back to three
 * nested receivers, which update the shared state fields and the map, then announce the outcome
 * again under this service's own AudioCache broadcast actions. Switching caches goes through
 * queueFile: the loaded file is saved first, and the queued file is loaded once the save reports
 * saved, cancelled or error. Commands arrive as onStartCommand actions or through the binder
 * returned by onBind.
 */
package com.mivador.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The nested receivers read and reset the package-visible fields below directly, so the busy flags
 * and file names form the whole save/load state that both sides share.
 */
public class AudioCacheService extends Service implements CacheStore{
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onCreate creates
	 * and registers it, and onDestroy unregisters it and sets it back to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * <code>boolean</code> set if the service is still attempting to save.
	 */
	boolean saving;
	
	/**
	 * <code>String</code> the filename the service is currently trying to save.
	 */
	String savingFile;
	
	/**
	 * <code>String</code> the filename of the currently loaded cache, which the service saves to.
	 */
	String pendingSaveFile = "";
	
	/**
	 * <code>String</code> the filename the service intends to load after successfully saving.
	 */
	String pendingLoadFile = "";
	
	/**
	 * <code>boolean</code> if the service is currently trying to load.
	 */
	boolean loading;
	
	/**
	 * <code>String</code> filename of the cache file the service is trying to load.
	 */
	String loadingFile;
	
	/**
	 * <code>CacheStore</code> The cache store the service depends on.
	 */
	CacheStore cache;
	
	/**
	 * <code>CacheListener</code> callback implementation for synch calls.
	 */
	CacheListener listener;
	
	/**
	 * <code>Handler</code> for thread messages.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The map is created here, so cache is non-null from construction; onCreate replaces it only
	 * when it is null or the shared EMPTY instance.
	 */
	public AudioCacheService(){
		super();
		cache = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}

	@Override
	public void onCreate(){
		// The connectivity helper is given this context before any command can reach download or
		// deleteCachedFile, which both query it.
		ConnectivityUtil.setContext(this);
		// Guards against a store that was dropped or is the shared EMPTY instance, so that later
		// calls work on a real map.
		if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		// The map's listener is a ServiceCacheListener on this service; a map that later arrives
		// from the loader gets a LoadedCacheListener instead.
		cache.setListener(new ServiceCacheListener(this));
		
		if(downloaderReceiver == null){
			// The four FileDownloader actions here must match the ones FileDownloaderReceiver
			// tests for; an action left out of the filter never reaches onReceive.
			final IntentFilter downloaderFilter = new IntentFilter("com.mivador.music2018.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivador.music2018.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivador.music2018.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivador.music2018.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderFilter);
		}
		
		if(saverReceiver == null){
			final IntentFilter saverFilter = new IntentFilter("com.mivador.music2018.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivador.music2018.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivador.music2018.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null){
				registerAppReceiver(saverReceiver, saverFilter);
				// The busy state is reset once the receiver is registered, so startSave and the
				// receiver compare file names against an empty string rather than a stale name.
				saving = false;
				savingFile = "";
			}
		}
		
		if(loaderReceiver == null){
			final IntentFilter loaderFilter = new IntentFilter("com.mivador.music2018.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivador.music2018.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivador.music2018.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null){
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		// From API 33 the not-exported flag is passed, so broadcasts from other apps cannot reach
		// these receivers; older versions use the two-argument overload, which has no such flag.
		if(Build.VERSION.SDK_INT >= 33){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy(){
		if(downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		// Clearing savingFile here means the startSave call below goes ahead even when a save of
		// the same file was already in flight.
		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// The loaded cache is written back to pendingSaveFile while cache is still set. startSave
		// returns without doing anything when no cache file was ever loaded, because the name is
		// then empty. With the saver receiver already unregistered, this instance does not handle
		// the result of this save.
		startSave(pendingSaveFile);
		
		// The map's listener is cleared before the reference is dropped; from then on every
		// CacheStore method of this service returns its fallback value.
		if(cache != null) cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent data, int flags, int startId){
		// Each start intent must carry an action. START only starts the service, SET_ITEM has an
		// empty body, and unknown actions fall through the chain and do nothing.
		String action = data.getAction();
		
		if(action.equals("com.mivador.music2018.AudioCache.action.START")){ //start the service
		} else if(action.equals("com.mivador.music2018.AudioCache.action.SAVE_CACHE")){ //write the cache to disk
			final String cacheFile;
			cacheFile = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default name, so SAVE_CACHE or
			// LOAD_CACHE with no extras uses com.mivador.music2018_cache.dat.
			startSave((cacheFile == null || cacheFile.length() == 0) ? "com.mivador.music2018_cache.dat" : cacheFile);
		} else if(action.equals("com.mivador.music2018.AudioCache.action.LOAD_CACHE")){ //load a cache from disk
			final String cacheFile;
			cacheFile = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
			loadCache((cacheFile == null || cacheFile.length() == 0) ? "com.mivador.music2018_cache.dat" : cacheFile);
		} else if(action.equals("com.mivador.music2018.AudioCache.action.SET_ITEM")){
		} else if(action.equals("com.mivador.music2018.AudioCache.action.DOWNLOAD")){ //download an item from a URI
			// OVERWRITE and AUTOPLAY default to false when absent. The boolean result of download
			// is discarded here, so a refused download, for example when offline, sends the caller
			// no broadcast.
			download(data.getStringExtra("com.mivador.music2018.extra.FROM_URI"),
				data.getBooleanExtra("com.mivador.music2018.extra.OVERWRITE", false), data.getBooleanExtra("com.mivador.music2018.extra.AUTOPLAY", false));
		} else if(action.equals("com.mivador.music2018.AudioCache.action.DELETE")){ //delete an item in the cache if allowed
			deleteCachedFile(data.getStringExtra("com.mivador.music2018.extra.FROM_URI"));
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not restart the service on
		// its own, and the map exists only in memory until it is saved.
		return START_NOT_STICKY;
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map and the target name, and marks a save in flight.
	 * Empty names and a dropped store are ignored. A repeat request for the name already being
	 * saved is also dropped, so the receiver can match results by name.
	 */
	private void startSave(String saveFile){
		if(saveFile == null || saveFile.length() == 0 || cache == null) return;
		if(saveFile.equals(savingFile)) return;
		
		final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The cast requires cache to be an AudioCacheMap; the constructor, onCreate and the loader
		// receiver only ever store that type.
		saveIntent.putExtra("com.mivador.music2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saveIntent.putExtra("com.mivador.music2018.extra.FILENAME", saveFile);
		// savingFile is the name AudioCacheSaverReceiver matches incoming results against; results
		// carrying any other name are ignored.
		saving = true;
		savingFile = saveFile;
		startService(saveIntent);
	}
	
	/**
	 * Broadcast to any waiting processes that the file has downloaded.
	 * @param uri String
	 * @param filePath String
	 */
	final void broadcastDownloaded(String uri, String filePath, boolean autoplay){
		// The intent names no component, so it goes to every registered receiver whose filter
		// matches; AUTOPLAY is passed through unchanged from the download request.
		final Intent downloaded = new Intent();
		downloaded.setAction("com.mivador.music2018.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.mivador.music2018.extra.FROM_URI", uri);
		downloaded.putExtra("com.mivador.music2018.extra.TO_PATH", filePath);
		downloaded.putExtra("com.mivador.music2018.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}
	
	/**
	 * Broadcast to any waiting processes that the cache has been saved.
	 * @param filename String
	 */
	final void broadcastSaved(String filename){
		final Intent saved = new Intent();
		saved.setAction("com.mivador.music2018.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.mivador.music2018.extra.FILENAME", filename);
		
		sendBroadcast(saved);
	}
	
	/**
	 * Broadcast to any waiting processes that the cache has been loaded.
	 * @param filename String
	 */
	final void broadcastLoaded(String filename){
		final Intent loaded = new Intent();
		loaded.setAction("com.mivador.music2018.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.mivador.music2018.extra.FILENAME", filename);
		
		sendBroadcast(loaded);
	}
	
	/**
	 * Broadcast to any waiting processes that the cache save/load has been cancelled.
	 * @param filename String
	 */
	final void broadcastCancelled(String filename){
		final Intent cancelled = new Intent();
		// The same CANCELLED action is used for cancelled saves and cancelled loads, so listeners
		// can tell them apart only by the filename.
		cancelled.setAction("com.mivador.music2018.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.mivador.music2018.extra.FILENAME", filename);
		sendBroadcast(cancelled);
	}
	
	/**
	 * Broadcast to any waiting processes that the cache is downloading a file.
	 * @param uri String
	 * @param filePath String
	 */
	final void broadcastDownloading(String uri, String filePath){
		final Intent downloading = new Intent();
		downloading.setAction("com.mivador.music2018.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.mivador.music2018.extra.FROM_URI", uri);
		downloading.putExtra("com.mivador.music2018.extra.TO_PATH", filePath);
		sendBroadcast(downloading);
	}
	
	/**
	 * If a file was sent to a download, but that download has errored, broadcast the error along with the filePath.
	 * @param filePath String
	 */
	final void broadcastErrorFile(String filePath){
		final Intent error = new Intent();
		error.setAction("com.mivador.music2018.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILE is set, so listeners reading ERROR_MESSAGE get null from this variant of the
		// ERROR broadcast.
		error.putExtra("com.mivador.music2018.extra.FILE", filePath);
		sendBroadcast(error);
	}

	/**
	 * Broadcast any errors to waiting applications along with the error message.
	 * @param filePath String
	 * @param message String
	 */
	final void broadcastErrorMessage(String filePath, String message){
		final Intent error = new Intent();
		error.setAction("com.mivador.music2018.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the only ERROR variant that carries ERROR_MESSAGE; all three error methods share
		// the same action.
		error.putExtra("com.mivador.music2018.extra.ERROR_MESSAGE", message);
		error.putExtra("com.mivador.music2018.extra.FILE", filePath);
		sendBroadcast(error);
	}
	
	/**
	 * Broadcast any errors to waiting applications
	 */
	final void broadcastError(){
		final Intent error = new Intent();
		error.setAction("com.mivador.music2018.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is set to an empty string rather than left out, so listeners reading it get an
		// empty string instead of null.
		error.putExtra("com.mivador.music2018.extra.FILE", "");
		sendBroadcast(error);
	}
	
	/**
	 * Broadcast any Status Changes for synch communication
	 * @param uri String
	 * @param status CacheStatus
	 */
	final void broadcastStatusChange(String uri, CacheStatus status){
		final Intent change = new Intent();
		change.setAction("com.mivador.music2018.AudioCache.broadcast.STATUS_CHANGE");
		change.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, which a listener can turn back into a
		// value with CacheStatus.valueOf; a null status would throw here.
		change.putExtra("com.mivador.music2018.extra.STATUS", status.name());
		change.putExtra("com.mivador.music2018.extra.FILE", uri);
		sendBroadcast(change);
	}
	
	/**
	 * Broadcast any deleted files.
	 * @param uri String
	 * @param filePath String
	 */
	final void broadcastDeleted(String uri, String filePath){
		final Intent delete = new Intent();
		delete.setAction("com.mivador.music2018.AudioCache.broadcast.DELETED");
		delete.addCategory(Intent.CATEGORY_DEFAULT);
		delete.putExtra("com.mivador.music2018.extra.FROM_URI", uri);
		delete.putExtra("com.mivador.music2018.extra.TO_PATH", filePath);
		sendBroadcast(delete);
	}
	
	/**
	 * Starts AudioCacheLoader for loadFile and marks a load in flight; the map itself is replaced
	 * only when AudioCacheLoaderReceiver sees LOADED for this exact name. Empty names, a dropped
	 * store and a repeat of the name already loading are ignored. No check is made for a running
	 * save; queueFile and the saver receiver supply the save-then-load order.
	 */
	final void loadCache(String loadFile){
		if(loadFile == null || loadFile.length() == 0 || cache == null) return;
		if(loadFile.equals(loadingFile)) return;
		
		final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.mivador.music2018.extra.FILENAME", loadFile);
		loading = true;
		loadingFile = loadFile;
		startService(loadIntent);
		// Once the queued file has actually been requested it is no longer pending, so a later
		// save result will not start it a second time.
		if(loadFile.equals(pendingLoadFile)) pendingLoadFile = "";
	}
	
	/**
	 * Load the cache from <code>saveFile</code>, saving the currently loaded cache first if there is one.
	 * @param saveFile String
	 */
	public final void queueFile(String saveFile){
		if(saveFile == null || saveFile.length() == 0) return;
		
		// Example: with a.dat loaded, queueFile("b.dat") records b.dat as pending and saves a.dat.
		// When the saver reports on a.dat, the receiver calls loadCache("b.dat"), and LOADED then
		// makes b.dat the new pendingSaveFile. With nothing loaded yet, the file is loaded
		// straight away.
		if(pendingSaveFile == null || pendingSaveFile.length() == 0){
			loadCache(saveFile);
		} else if(!saveFile.equals(pendingSaveFile)){
			pendingLoadFile = saveFile;
			startSave(pendingSaveFile);
		} else {
			// Asking for the file that is already loaded clears any queued switch and keeps the
			// current map; a save already running is not stopped.
			pendingLoadFile = "";
		}
	}

	/**
	 * Cancel the download referenced by <b>filePath</b>.
	 * @param filePath String The URI string that is the key in the cache.
	 */
	public final void cancelDownload(String filePath) {
		// A CANCEL request is sent to FileDownloader only for an entry in DOWNLOADING status;
		// every other status, QUEUED included, leaves the download untouched. The CANCELLED status
		// is set later by FileDownloaderReceiver if the downloader reports it.
		if(cache == null || filePath == null || filePath.length() == 0) return;
		
		final CacheStatus s = cache.getStatus(filePath);
		
		if(s != CacheStatus.QUEUED && s == CacheStatus.DOWNLOADING){
			final Intent cancel = new Intent("com.mivador.music2018.FileDownloader.action.CANCEL");
			cancel.setClass(this, FileDownloader.class);
			cancel.putExtra("com.mivador.music2018.extra.FROM_URI", filePath);
			startService(cancel);
		}
	}

	/**
	 * Returns true when the file was already present or a request was handed to FileDownloader.
	 * Returns false for an empty URI, a dropped store or no connectivity.
	 */
	public final boolean download(String sourceURI, boolean overwrite, boolean autoplay) {
		if(cache == null || sourceURI == null || sourceURI.length() == 0) return false;
		
		// With overwrite false, an entry whose file still exists is reported as ALREADY_IN_CACHE
		// and not fetched again; an entry whose file is gone falls through and is downloaded anew.
		if(!overwrite && cache.isCached(sourceURI)){ //not overwriting anything and its in the cache
			String fileLocation = cache.getFilePath(sourceURI);
			File dlFile = new File(fileLocation);
			if(dlFile.exists()){
				cache.setStatus(sourceURI, CacheStatus.READY);
				final Intent alreadyCached = new Intent();
				alreadyCached.setAction("com.mivador.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyCached.putExtra("com.mivador.music2018.extra.FROM_URI", sourceURI);
				alreadyCached.putExtra("com.mivador.music2018.extra.TO_PATH", fileLocation);
				alreadyCached.putExtra("com.mivador.music2018.extra.AUTOPLAY", autoplay);
				sendBroadcast(alreadyCached);
				return true;
			}
		}
		
		// Offline requests return before any status is written, so the entry keeps whatever status
		// it had.
		if(!ConnectivityUtil.isConnected()){
			return false;
		}
		
		// The entry is marked QUEUED and given a freshly generated path before the downloader
		// starts; FileDownloaderReceiver later moves it to DOWNLOADING, DOWNLOADED, CANCELLED or
		// ERROR.
		cache.setStatus(sourceURI, CacheStatus.QUEUED);
		File saveDir = new File(cache.getDirectory());
		// The cache directory is created, with any missing parents, before a path inside it is
		// generated.
		saveDir.mkdirs();
		String saveFile = cache.generateFilePath(sourceURI);
		cache.setFilePath(sourceURI, saveFile);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivador.music2018.extra.FROM_URI", sourceURI);
		downloadIntent.putExtra("com.mivador.music2018.extra.TO_PATH", cache.getFilePath(sourceURI));
		downloadIntent.putExtra("com.mivador.music2018.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivador.music2018.extra.AUTOPLAY", autoplay);
		// The downloader's own OVERWRITE extra is always false; the overwrite argument only
		// decides whether the already-cached shortcut above is skipped.
		downloadIntent.putExtra("com.mivador.music2018.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		downloadIntent.putStringArrayListExtra("com.mivador.music2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(downloadIntent);
		
		return true;
	}
	
	/**
	 * Return the cache item for the passed in <b>sourceURI</b>.
	 * @param sourceURI String
	 * @return CacheItem
	 */
	@Override
	public final CacheItem getItem(String sourceURI){
		// After onDestroy has dropped the map, this method and the other CacheStore methods below
		// return fixed fallbacks (CacheItem.empty(), false, CacheStatus.NONE or an empty string),
		// and the setters do nothing.
		return (cache != null) ? cache.getItem(sourceURI) : CacheItem.empty();
	}

	@Override
	public final void setListener(CacheListener listener) {
		// The listener is only stored in this field and is not passed on to the inner map, whose
		// listener is set in onCreate and by the loader receiver.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String mURI, int progress) {
		if(cache != null) cache.setProgress(mURI, progress);
	}

	@Override
	public final void setProgressWithStatus(String mURI, int progress, CacheStatus status) {
		if(cache != null) cache.setProgressWithStatus(mURI, progress, status);
	}

	@Override
	public final void setStatus(String mURI, CacheStatus status) {
		if(cache != null) cache.setStatus(mURI, status);
	}

	@Override
	public final void setAvailable(String mURI, boolean available) {
		if(cache != null) cache.setAvailable(mURI, available);
	}

	@Override
	public final void setFilePath(String mURI, String filePath) {
		if(cache != null) cache.setFilePath(mURI, filePath);
	}

	@Override
	public final boolean isTracked(String mURI) {
		return (cache != null) ? cache.isTracked(mURI) : false;
	}

	@Override
	public final boolean isCached(String mURI) {
		return (cache != null) ? cache.isCached(mURI) : false;
	}

	@Override
	public final CacheStatus getStatus(String mURI) {
		return (cache != null) ? cache.getStatus(mURI) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String mURI) {
		return (cache != null) ? cache.getFilePath(mURI) : "";
	}

	@Override
	public final String getAlias(String mURI) {
		return (cache != null) ? cache.getAlias(mURI) : "";
	}

	@Override
	public final String generateFilePath(String mURI) {
		return (cache != null) ? cache.generateFilePath(mURI) : "";
	}

	@Override
	public final String getDirectory() {
		return (cache != null) ? cache.getDirectory() : "";
	}

	/**
	 * Attempt to delete cached audio file.
	 * @param uri String
	 * @return boolean true if the uri is in the cache
	 */
	public final boolean deleteCachedFile(String uri) {
		// The connectivity check comes first, so this returns false when offline even for a cached
		// URI. A true result means the URI was cached, whether or not a file was actually removed.
		if(cache == null || uri == null || uri.length() == 0) return false;
		
		if(ConnectivityUtil.isConnected() && cache.isCached(uri)){
			final String fileName = cache.getFilePath(uri);
			
			// An empty recorded path does nothing but still returns true.
			if(fileName != null && fileName.length() > 0){
				File f = new File(fileName);
				if(f.exists()){ //file exists
					// An existing file is handed to DeleteFileTask together with a
					// DeleteCompleteListener that holds this service, the URI and the path.
					final DeleteFileTask deleteTask = new DeleteFileTask(new DeleteCompleteListener(this, uri, fileName));
					deleteTask.execute(fileName);
				} else { //mark the file as deleted
					// A file that is already gone is only marked unavailable, with READY status;
					// no DELETED broadcast is sent from this branch.
					cache.setAvailable(uri, false);
					cache.setStatus(uri, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Loader results are matched against loadingFile and any other name is ignored; every handled
	 * action ends by clearing the loading flag and name.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		
		/**
		 * Create a broadcast receiver for as long as the <b>service</b> is running.
		 * @param service {@link AudioCacheService}
		 */
		public AudioCacheLoaderReceiver(final AudioCacheService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context ctx, Intent data) {
			final String action = data.getAction();
			
			if("com.mivador.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(service.loadingFile)){
					service.pendingSaveFile = fName;
					// The loaded map replaces the in-memory one wholesale, and the loaded file
					// becomes pendingSaveFile, the target of the next save.
					service.cache = (AudioCacheMap) data.getParcelableExtra("com.mivador.music2018.extra.AUDIO_CACHE");
					if(fName.equals(service.pendingLoadFile)) service.pendingLoadFile = "";
					// The new map gets a LoadedCacheListener built from this receiver instead of
					// the ServiceCacheListener set in onCreate.
					service.cache.setListener(new LoadedCacheListener(this));
					service.broadcastLoaded(fName);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if("com.mivador.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(service.loadingFile)){
					service.broadcastCancelled(fName);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if("com.mivador.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(service.loadingFile)){
					// The loader's error is announced again without a filename, so its FILE extra
					// is empty.
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Saved, cancelled and error results all end the save the same way and then start any queued
	 * load, so a failed or cancelled save does not block a cache switch requested through
	 * queueFile.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		/**
		 * Create a broadcast receiver for as long as the <b>service</b> is running.
		 * @param service {@link AudioCacheService}
		 */
		public AudioCacheSaverReceiver(final AudioCacheService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context ctx, Intent data) {
			final String action = data.getAction();
			
			if("com.mivador.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(service.savingFile)){
					service.broadcastSaved(fName);
					service.saving = false;
					service.savingFile = "";
					if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0){
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			} else if("com.mivador.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(service.savingFile)){
					service.broadcastCancelled(fName);
					service.saving = false;
					service.savingFile = "";
					if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0){
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			} else if("com.mivador.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)){
				final String fName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
				if(fName != null && fName.equals(service.savingFile)){
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0){
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Updates only URIs tracked by the current cache. service.cache is used without a null check:
	 * onDestroy unregisters this receiver before setting cache to null.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		
		/**
		 * Create a broadcast receiver for as long as the <b>service</b> is running.
		 * @param service {@link AudioCacheService}
		 */
		public FileDownloaderReceiver(final AudioCacheService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context ctx, Intent data) {
			final String action = data.getAction();
			
			// DOWNLOADING is tested in its own if, ahead of the else-if chain for the other three
			// actions; an intent carries one action, so at most one branch runs.
			if("com.mivador.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
				
				if(mURI != null && mURI.length() > 0 && service.cache.isTracked(mURI)){
					final String filePath = data.getStringExtra("com.mivador.music2018.extra.TO_PATH");
					
					service.cache.setStatus(mURI, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(mURI, filePath);
				}
			}
			
			if("com.mivador.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
				
				if(mURI != null && mURI.length() > 0 && service.cache.isTracked(mURI)){
					final String filePath = data.getStringExtra("com.mivador.music2018.extra.TO_PATH");
					
					// Availability is set before the DOWNLOADED status, and AUTOPLAY is passed on
					// from the downloader's broadcast to clients.
					service.cache.setAvailable(mURI, true);
					service.cache.setStatus(mURI, CacheStatus.DOWNLOADED);
					final boolean autoplay = data.getBooleanExtra("com.mivador.music2018.extra.AUTOPLAY", false);
					service.broadcastDownloaded(mURI, filePath, autoplay);
				}
			} else if("com.mivador.music2018.FileDownloader.broadcast.CANCELLED".equals(action)){
				final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
				// A cancelled download only updates the status; nothing is broadcast to clients.
				if(mURI != null && mURI.length() > 0 && service.cache.isTracked(mURI)) service.cache.setStatus(mURI, CacheStatus.CANCELLED);
			} else if("com.mivador.music2018.FileDownloader.broadcast.ERROR".equals(action)){
				final String mURI = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
				
				if(mURI != null && mURI.length() > 0 && service.cache.isTracked(mURI)){
					// The status becomes ERROR first; which broadcast follows depends on whether
					// the downloader supplied a non-empty message.
					service.cache.setStatus(mURI, CacheStatus.ERROR);
					final String errorMsg = data.getStringExtra("com.mivador.music2018.extra.ERROR_MESSAGE");
					if(errorMsg != null && errorMsg.length() > 0){
						//an error occurred, so the message is sent back to the client
						service.broadcastErrorFile(errorMsg);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}
}
