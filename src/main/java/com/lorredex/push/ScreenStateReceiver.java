/*
 * Reacts to screen off and screen on broadcasts. Each updates the static screenOn flag in
 * PushServiceManager, then calls the matching static handler with the service given at
 * construction.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {

	private PushServiceManager pushService;

	ScreenStateReceiver(PushServiceManager pushService) {
		this.pushService = pushService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any action other than screen off or screen on is ignored.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Logger.info(PushServiceManager.TAG, "Screen Off");
			// The flag is set before the handler runs, so it already holds the new state during
			// that call.
			PushServiceManager.screenOn = false;
			PushServiceManager.onScreenOff(pushService);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Logger.info(PushServiceManager.TAG, "Screen On");
			PushServiceManager.screenOn = true;
			PushServiceManager.onScreenOn(pushService);
		}
	}
}
