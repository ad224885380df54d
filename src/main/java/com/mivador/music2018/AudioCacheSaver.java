package com.mivador.music2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's private files as its Parcel bytes, then
 * broadcasts SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent data){
		final String fileName = data.getStringExtra("com.mivador.music2018.extra.FILENAME");
		final AudioCacheMap map = data.getParcelableExtra("com.mivador.music2018.extra.AUDIO_CACHE");
		final Intent done = new Intent();
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.mivador.music2018.extra.FILENAME", fileName);
		final Parcel parcel = Parcel.obtain();
		try(FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)){
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
			done.setAction("com.mivador.music2018.AudioCacheSaver.broadcast.SAVED");
		} catch(IOException | IllegalArgumentException e){
			// openFileOutput refuses a name with a path separator.
			done.setAction("com.mivador.music2018.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(done);
	}
}
