/*
 * Runs a RemoteModel save on a background thread, passing an InstallationListenerAdapter built
 * from this task and the client's beforeSend value. The task always returns true and onPostExecute
 * does nothing, so results arrive only through the adapter.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.brasavel.data.DeviceInstallation;
import com.brasavel.data.RemoteModel;

final class PushRegistrationTask extends AsyncTask<Void, Void, Boolean> {
	final AdpPushClient client;

	private RemoteModel request;

	final Callback callback;
	final DeviceInstallation installation;

	PushRegistrationTask(AdpPushClient client, RemoteModel request, Callback callback, DeviceInstallation installation) {
		this.client = client;
		this.request = request;
		this.callback = callback;
		this.installation = installation;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		request.save(new InstallationListenerAdapter(this), client.beforeSend());
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}

}
