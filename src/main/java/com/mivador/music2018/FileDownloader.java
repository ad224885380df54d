/*
 * Runs each download request on its own thread and keeps each live connection in a concurrent map.
 * A CANCEL command arriving on the main thread can then find the matching connection and
 * disconnect it. A worker refuses an existing target unless OVERWRITE is set, announces
 * DOWNLOADING, rejects HTTP 400 and above and any listed MIME type, and streams the body to
 * TO_PATH. After that it sends one final broadcast. A counter of unfinished workers stops the
 * service when the last one ends.
 */
package com.mivador.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each download on a worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED or ERROR with an ERROR_MESSAGE. The CANCEL action stops the running
 * download of FROM_URI, whose worker then removes the partial file and broadcasts CANCELLED.
 */
public class FileDownloader extends Service {
	/**
	 * The connection of each running download, by its URI. An entry that CANCEL removed tells the
	 * worker that its download was cancelled.
	 */
	private final ConcurrentHashMap<String, HttpURLConnection> downloads = new ConcurrentHashMap<String, HttpURLConnection>();
	/**
	 * Raised before each thread starts and lowered by each worker at its end, so it reaches zero
	 * only when no worker is pending.
	 */
	private final AtomicInteger running = new AtomicInteger();
	
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent data, int flags, int startId){
		// A CANCEL for a URI with no registered connection does nothing.
		if("com.mivador.music2018.FileDownloader.action.CANCEL".equals(data.getAction())){
			// Closing the connection ends the worker's blocked read.
			final HttpURLConnection connection = downloads.remove(data.getStringExtra("com.mivador.music2018.extra.FROM_URI"));
			if(connection != null) connection.disconnect();
		} else {
			running.incrementAndGet();
			new Thread(() -> download(data), "FileDownloader").start();
		}
		return START_NOT_STICKY;
	}
	
	private void download(Intent data){
		final String uri = data.getStringExtra("com.mivador.music2018.extra.FROM_URI");
		final String path = data.getStringExtra("com.mivador.music2018.extra.TO_PATH");
		final ArrayList<String> unacceptable = data.getStringArrayListExtra("com.mivador.music2018.extra.UNACCEPTABLE_MIME_TYPES");
		final File file = new File(path);
		HttpURLConnection connection = null;
		String error = null;
		try{
			// This check runs before any connection is opened. An existing file without OVERWRITE
			// therefore causes no network traffic, and it ends as ERROR because connection stays
			// null.
			if(file.exists() && !data.getBooleanExtra("com.mivador.music2018.extra.OVERWRITE", false)) throw new IOException(path + " already exists");
			connection = (HttpURLConnection) new URL(uri).openConnection();
			// The connection is registered before the request is sent, so a CANCEL that arrives
			// while this worker waits for headers can still disconnect it.
			downloads.put(uri, connection);
			sendBroadcast(result("DOWNLOADING", uri).putExtra("com.mivador.music2018.extra.TO_PATH", path));
			connection.setRequestProperty("Accept", data.getStringExtra("com.mivador.music2018.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			if(code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			final String type = connection.getContentType();
			// Only the media type before any ';' parameters is compared, so "text/html;
			// charset=utf-8" is matched as "text/html".
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) throw new IOException("Unacceptable MIME type " + type);
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)){
				final byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			}
		} catch(IOException e){
			error = e.getMessage();
		}
		
		// remove(uri, connection) succeeds only while this worker's own connection is still
		// registered. If it fails, CANCEL took the connection, so the partial file is deleted and
		// CANCELLED is sent, even when the disconnect also raised an error.
		if(connection != null && !downloads.remove(uri, connection)){
			file.delete();
			sendBroadcast(result("CANCELLED", uri));
		} else if(error != null){
			sendBroadcast(result("ERROR", uri).putExtra("com.mivador.music2018.extra.ERROR_MESSAGE", error));
		} else {
			sendBroadcast(result("DOWNLOADED", uri).putExtra("com.mivador.music2018.extra.TO_PATH", path)
				.putExtra("com.mivador.music2018.extra.AUTOPLAY", data.getBooleanExtra("com.mivador.music2018.extra.AUTOPLAY", false)));
		}
		// stopSelf runs only in the worker that brings the count to zero.
		if(running.decrementAndGet() == 0) stopSelf();
	}
	
	/**
	 * Every broadcast action is the fixed prefix plus the name, in the default category, carrying
	 * FROM_URI.
	 */
	private Intent result(String broadcast, String uri){
		final Intent result = new Intent("com.mivador.music2018.FileDownloader.broadcast." + broadcast);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivador.music2018.extra.FROM_URI", uri);
		return result;
	}
}
