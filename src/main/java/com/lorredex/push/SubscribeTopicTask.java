/*
 * Subscribes to a topic held as a SecureString on a background thread, revealing it only for the
 * subscribe call. It clears the owner's subscription-dirty state on success and reports the
 * outcome through the callback.
 */
package com.lorredex.push;

import android.os.AsyncTask;

final class SubscribeTopicTask extends AsyncTask<Void, Void, Boolean> {

	private SecureString topic;
	private boolean liveOnly;
	private Callback callback;
	private PushServiceManager owner;

	SubscribeTopicTask(PushServiceManager owner, SecureString topic, boolean liveOnly, Callback callback) {
		this.owner = owner;
		this.topic = topic;
		this.liveOnly = liveOnly;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// A true liveOnly gives QoS 0, false gives QoS 1.
			PushServiceManager.connection.client.subscribe(topic.reveal(), liveOnly ? 0 : 1);
			// Cleared only when subscribe succeeds.
			owner.clearSubscriptionDirty();
			return true;
		} catch (Exception e) {
			Logger.errorWithCause(PushServiceManager.TAG, "Subscription Error ", e);
			// Errors reach the callback on the worker thread and make onPostExecute skip
			// onSuccess; success passes the string "true".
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
