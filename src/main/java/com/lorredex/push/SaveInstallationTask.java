/*
 * Saves a device installation in the background and blocks its worker thread until the save
 * reports back. Under the client's _installationLock it calls saveInstallation with the map, an
 * InstallationCallback holding this task and a latch, and the client's beforeSend value, then
 * waits on the latch. Because the lock is held across the wait, another task locking the same
 * object cannot start until this one is done.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.brasavel.data.DeviceInstallation;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

final class SaveInstallationTask extends AsyncTask<Void, Void, Boolean> {
	private HashMap map;
	AdpPushClient client;
	final boolean restartService;

	final DeviceInstallation installation;
	final AdpPushClient finalThis;

	SaveInstallationTask(AdpPushClient client, DeviceInstallation installation, HashMap map, AdpPushClient finalThis, boolean restartService) {
		this.client = client;
		this.installation = installation;
		this.map = map;
		this.finalThis = finalThis;
		this.restartService = restartService;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		Logger.debug(AdpPushClient.TAG, "saveInstallation.doInBackground()");
		synchronized (client._installationLock) {
			Logger.debug(AdpPushClient.TAG, "_installationLock acquired");

			Logger.info(AdpPushClient.TAG, "Saving installation " + installation.toMap());

			Logger.debug(
					AdpPushClient.TAG,
					String.format(
							Locale.getDefault(),
							"installation doInBackground called in `%s` Thread (%d)",
							Thread.currentThread().getName(),
							Thread.currentThread().getId()
					)
			);

			// The latch goes only to the InstallationCallback; until something counts it down,
			// await blocks and the lock stays held.
			final CountDownLatch _installationLatch = new CountDownLatch(1);

			installation.saveInstallation(map, new InstallationCallback(this, _installationLatch), client.beforeSend());

			Logger.debug(AdpPushClient.TAG, "_installationLatch await");
			try {
				_installationLatch.await();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; it is logged and the task still returns true.
				e.printStackTrace();
				Logger.error(AdpPushClient.TAG, "_installationLatch interrupted");
			}
			Logger.debug(AdpPushClient.TAG, "_installationLock released");
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}

}
