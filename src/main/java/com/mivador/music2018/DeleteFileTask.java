package com.mivador.music2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the named file in the background and tells its listener whether that worked.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCompleteListener listener;
	
	public DeleteFileTask(DeleteCompleteListener listener){
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... fileNames){
		return new File(fileNames[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted){
		listener.onDeleteComplete(deleted);
	}
}
