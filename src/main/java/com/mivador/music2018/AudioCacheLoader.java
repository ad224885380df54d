package com.mivador.music2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE, or ERROR when the file can't be read.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent data){
		final String fileName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
		final Intent done = new Intent();
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.mivador.music2018.extra.FILENAME", fileName);
		final Parcel parcel = Parcel.obtain();
		try(FileInputStream in = openFileInput(fileName)){
			final byte[] bytes = new byte[(int) in.getChannel().size()];
			new DataInputStream(in).readFully(bytes);
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			done.putExtra("com.mivador.music2018.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			done.setAction("com.mivador.music2018.AudioCacheLoader.broadcast.LOADED");
		} catch(IOException | RuntimeException e){
			// A missing file, a bad name or bytes that are no saved map.
			done.setAction("com.mivador.music2018.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(done);
	}
}
