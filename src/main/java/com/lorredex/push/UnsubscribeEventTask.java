/*
 * Unsubscribes from one named topic on a background thread, through the client of the static
 * connection. It clears the owner's subscription-dirty state when that succeeds and passes the
 * outcome to the callback.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class UnsubscribeEventTask extends AsyncTask<Void, Void, Boolean> {

	private String topicName;
	private Callback callback;
	private PushServiceManager owner;

	UnsubscribeEventTask(PushServiceManager owner, String topicName, Callback callback) {
		this.owner = owner;
		this.topicName = topicName;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Log.d(PushServiceManager.TAG, "Subscribing on event " + topicName);
			PushServiceManager.connection.client.unsubscribe(topicName);
			owner.clearSubscriptionDirty();
			return true;
		} catch (Exception e) {
			Logger.errorWithCause(PushServiceManager.TAG, "unSubscription Error ", e);
			// The failure callback runs on the worker thread. On success, onPostExecute later
			// delivers the string "true" on the main thread.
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
