package com.lorredex.push;

import android.os.AsyncTask;

import com.rest.client.model.RemoteRequest;
import com.rest.client.model.ChabokPreferences;

/**
 * Sends the registration request off the main thread; the result goes through
 * InstallationListenerAdapter, not through onPostExecute.
 */
final class PushRegistrationTask extends AsyncTask<Void, Void, Boolean> {
	final AdpPushClient client;

	private RemoteRequest request;

	final Callback callback;
	final ChabokPreferences installation;

	PushRegistrationTask(AdpPushClient client, RemoteRequest request, Callback callback, ChabokPreferences installation) {
		this.client = client;
		this.request = request;
		this.callback = callback;
		this.installation = installation;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		request.send(new InstallationListenerAdapter(this), client.beforeSend());
		// Always true, because the outcome arrives asynchronously through the listener.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}

}
