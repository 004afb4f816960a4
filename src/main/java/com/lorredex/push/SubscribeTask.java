/*
 * Subscribes to one named topic on a background thread, through the client of the static
 * connection. On success it clears the owner's subscription-dirty state, and it reports the result
 * through the callback.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class SubscribeTask extends AsyncTask<Void, Void, Boolean> {

	private String topicName;
	private boolean liveOnly;
	private Callback callback;
	private PushServiceManager owner;

	SubscribeTask(PushServiceManager owner, String topicName, boolean liveOnly, Callback callback) {
		this.owner = owner;
		this.topicName = topicName;
		this.liveOnly = liveOnly;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Log.d(PushServiceManager.TAG, "Subscribing on event " + topicName);
			// A true liveOnly maps to QoS 0 and false to QoS 1.
			PushServiceManager.connection.client.subscribe(topicName, liveOnly ? 0 : 1);
			// Runs only after subscribe returns without throwing.
			owner.clearSubscriptionDirty();
			return true;
		} catch (Exception e) {
			Logger.errorWithCause(PushServiceManager.TAG, "Subscription Error ", e);
			// Failure goes to the callback from the background thread. Success is reported later
			// on the main thread as the string "true".
			callback.onFailure(e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (success) {
			callback.onSuccess("true");
		}
	}
}
