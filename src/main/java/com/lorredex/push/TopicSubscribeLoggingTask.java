/*
 * Subscribes in the background to a Firebase Messaging topic derived from the given topic name,
 * logging any exception instead of letting it escape doInBackground. The topic is derived the same
 * way as in TopicSubscribeTask.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

final class TopicSubscribeLoggingTask extends AsyncTask<Void, Void, Boolean> {
	private String topic;

	TopicSubscribeLoggingTask(String topic) {
		this.topic = topic;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		try {
			// For a topic containing "public/" only the part after it is subscribed
			String[] parts = topic.split("public/");
			String _firebaseTopic = parts[0];
			// "public/news" splits into "" and "news", so "news" is used; a name without "public/"
			// is used whole, and "default" in any case becomes "chabok".
			if (parts.length == 2) _firebaseTopic = parts[1];
			if (_firebaseTopic.equalsIgnoreCase("default"))
				_firebaseTopic = "chabok";

			FirebaseMessaging.getInstance().subscribeToTopic(_firebaseTopic);

		} catch (Exception e) {
			Logger.errorWithCause(ChabokFirebaseMessaging.TAG, "Error subscribing to firebase", e);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}

}
