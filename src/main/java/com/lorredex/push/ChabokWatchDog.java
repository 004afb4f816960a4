/*
 * Declares a receiver whose onReceive does nothing; its static block only looks up the class name
 * and discards the result.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChabokWatchDog extends BroadcastReceiver {

	static {
		ChabokWatchDog.class.getName();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
