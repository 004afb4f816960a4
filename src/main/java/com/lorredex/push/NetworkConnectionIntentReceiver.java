/*
 * Registers itself for connectivity-change broadcasts at construction and calls the listener on
 * each one while holding a partial wake lock. The application context is tried first; if
 * registering there fails, the given context is used instead.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

	private CompletionListener listener;
	private Context context;

	public NetworkConnectionIntentReceiver(Context context, CompletionListener listener) {
		this.listener = listener;
		this.context = context;
		if (context == null) {
			Log.w(AdpPushClient.TAG, "NetworkConnectionIntentReceiver: Context is null");
			return;
		}
		try {
			context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			this.context = context.getApplicationContext();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BROKER");
		// The partial wake lock keeps the CPU running until the listener returns.
		wl.acquire();

		listener.onCompleted();

		wl.release();
	}


	/**
	 * Unregisters from the context stored at construction; any failure, such as the receiver not
	 * being registered, is only printed.
	 */
	public final void unregister() {
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
