package com.mivador.music2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network, through the Context that the service hands
 * it in onCreate.
 */
public final class ConnectivityUtil {
	private static Context context;
	
	private ConnectivityUtil(){}
	
	static void setContext(Context ctx){
		context = ctx.getApplicationContext();
	}
	
	public static boolean isConnected(){
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
