package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Subscribes to one event on the shared connection and persists the subscription state only after
 * the broker call returns without throwing.
 */
final class SubscribeTask extends AsyncTask<Void, Void, Boolean> {

	private String eventName;
	private boolean qosFlag;
	private Callback callback;
	private PushServiceManager owner;

	SubscribeTask(PushServiceManager owner, String eventName, boolean qosFlag, Callback callback) {
		this.owner = owner;
		this.eventName = eventName;
		this.qosFlag = qosFlag;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Log.d(PushServiceManager.TAG, "Subscribing on event " + eventName);
			// A true qosFlag maps to QoS 0 and false to QoS 1.
			PushServiceManager.connection.client.subscribe(eventName, qosFlag ? 0 : 1);
			owner.clearSubscriptionDirty();
			return true;
		} catch (Exception e) {
			Logger.errorWithCause(PushServiceManager.TAG, "Subscription Error ", e);
			// Failure is reported from the background thread, while success is reported from
			// onPostExecute on the main thread.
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
