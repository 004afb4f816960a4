/*
 * Unsubscribes from a topic held as a SecureString on a background thread, revealing it only for
 * the unsubscribe call, then reports the outcome through the callback.
 */
package com.lorredex.push;

import android.os.AsyncTask;

final class UnsubscribeTopicTask extends AsyncTask<Void, Void, Boolean> {

	private SecureString topic;
	private Callback callback;
	private PushServiceManager owner;

	UnsubscribeTopicTask(PushServiceManager owner, SecureString topic, Callback callback) {
		this.owner = owner;
		this.topic = topic;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			PushServiceManager.connection.client.unsubscribe(topic.reveal());
			// The dirty state is cleared only if unsubscribe did not throw.
			owner.clearSubscriptionDirty();
			return true;
		} catch (Exception e) {
			Logger.errorWithCause(PushServiceManager.TAG, "Unsubscribe Error ", e);
			callback.onFailure(e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (success) {
			// Success is reported as Boolean true, whereas the name-based tasks here pass the
			// string "true".
			callback.onSuccess(true);
		}
	}
}
