/*
 * Resubscribes in one background call to all topics the owner lists, then clears the owner's
 * subscription-dirty state. The result of getSubscriptionTopics is read with element 0 as a String
 * array of topic names and element 1 as an int array of QoS levels.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import java.util.Arrays;

final class ResubscribeTask extends AsyncTask<Void, Void, Boolean> {

	private PushServiceManager owner;

	ResubscribeTask(PushServiceManager owner) {
		this.owner = owner;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Object[] topicInfo = owner.getSubscriptionTopics();
			// An empty array means there is nothing to subscribe to, and the dirty state is left
			// as it is.
			if (topicInfo.length == 0) {
				return false;
			}
			Logger.info(PushServiceManager.TAG, "Subscribing to " + SecureString.wrap(Arrays.toString((String[]) topicInfo[0])));
			PushServiceManager.connection.client.subscribe((String[]) topicInfo[0], (int[]) topicInfo[1]);
			Logger.info(PushServiceManager.TAG, "Subscribed to " + SecureString.wrap(Arrays.toString((String[]) topicInfo[0])));
			// Reached only if subscribe did not throw, so after an error the dirty state remains.
			owner.clearSubscriptionDirty();
		} catch (Exception e) {
			Logger.errorWithCause(PushServiceManager.TAG, "Subscription Error", e);
		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		success.booleanValue();
	}
}
