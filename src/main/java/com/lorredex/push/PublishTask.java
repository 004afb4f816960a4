/*
 * Publishes one message to a topic on a background thread, through the client of the static
 * PushServiceManager connection, then reports success to the callback on the main thread. The
 * message is revealed and encoded as UTF-8 bytes just before sending.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class PublishTask extends AsyncTask<Void, Void, Boolean> {

	private SecureString message;
	private Callback callback;
	private boolean liveOnly;
	private String topicName;
	private boolean retainFlag;

	PublishTask(PushServiceManager pushService, String topicName, SecureString message, boolean liveOnly, boolean retainFlag, Callback callback) {
		this.topicName = topicName;
		this.message = message;
		this.liveOnly = liveOnly;
		this.retainFlag = retainFlag;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			Log.d(PushServiceManager.TAG, "Publishing on topic " + topicName + ": " + message);
			// A true liveOnly gives QoS 0 and false gives QoS 1; retainFlag is passed to the broker
			// unchanged.
			PushServiceManager.connection.client.publish(topicName, message.reveal().getBytes("UTF-8"), liveOnly ? 0 : 1, retainFlag);
			return true;
		} catch (Exception e) {
			Logger.errorWithCause(PushServiceManager.TAG, "Couldn't Publish Message ", e);
			callback.onFailure(e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// callback is dereferenced without a check, so it must be non-null; onSuccess runs only
		// after a successful publish.
		if (success) {
			callback.onSuccess(true);
		}
	}

}
