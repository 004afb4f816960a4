/*
 * Decides in the background whether a new device token should lead to saving the installation, and
 * writes the token onto it. Under the client's _tokenLock it filters tokens from
 * ChabokFirebaseMessaging, then copies the token, status and error onto the installation. A true
 * result makes onPostExecute save the installation; false skips saving, as after a force update.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.brasavel.data.DeviceInstallation;

import java.util.Locale;

final class DeviceTokenTask extends AsyncTask<Void, Void, Boolean> {
	private DeviceInstallation installation;
	private AdpPushClient client;
	private DeviceToken token;

	DeviceTokenTask(AdpPushClient client, DeviceToken token, DeviceInstallation installation) {
		this.client = client;
		this.token = token;
		this.installation = installation;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		Logger.debug(AdpPushClient.TAG, "onEvent(DeviceToken).doInBackground()");
		boolean res = true;

		synchronized (client._tokenLock) {
			Logger.debug(AdpPushClient.TAG, "_tokenLock acquired");
			Logger.debug(
					AdpPushClient.TAG,
					String.format(
							Locale.getDefault(),
							"DeviceToken doInBackground called in `%s` Thread (%d)",
							Thread.currentThread().getName(),
							Thread.currentThread().getId()
					)
			);

			if (token.getCallerId() != null) {
				// Only a caller id matching ChabokFirebaseMessaging's canonical name, ignoring
				// case, goes through the three drop checks below; any other id, or none, skips
				// them.
				if (token.getCallerId().equalsIgnoreCase(ChabokFirebaseMessaging.class.getCanonicalName())) {

					Logger.debug(AdpPushClient.TAG, "token received from Firebase.onNewToken() method");

					SecureString currentToken = SecureString.wrap(client.getSharedPreferences().getString("deviceToken", null));

					// With no token stored under "deviceToken" in shared preferences, the result
					// is false and nothing is saved.
					if (currentToken.reveal() == null) {
						Logger.info(AdpPushClient.TAG, "GOT current token ~> null, don't update installation");
						Logger.debug(AdpPushClient.TAG, "_tokenLock released");
						return false;
					}

					if (token.getToken().reveal().equalsIgnoreCase(currentToken.reveal())) {
						Logger.info(AdpPushClient.TAG, "GOT same token, don't update installation");
						Logger.debug(AdpPushClient.TAG, "_tokenLock released");
						return false;
					}
					if (client.isNewInstall) {
						Logger.info(AdpPushClient.TAG, "this is a new install, so installation dropped!");
						Logger.debug(AdpPushClient.TAG, "_tokenLock released");
						return false;
					}
				} else {
					// We check later for force update
					Logger.debug(AdpPushClient.TAG, "token received from Firebase.getInstanceId() method");
				}
			} else {
				Logger.debug(AdpPushClient.TAG, "token received from unknown callerId so ... we accept it!");
			}

			// A null token value still yields true, so the installation is saved with device token
			// "---", status "ERR" and error code 200.
			if (token == null || token.getToken().reveal() == null) {
				Logger.info(AdpPushClient.TAG, "token ~> null, now registering installation");

				installation.setDeviceToken(SecureString.wrap("---"));
				installation.setTokenStatus("ERR");
				installation.setTokenError("Token is null for unknown reason.",200);
				res = true;
				Logger.debug(AdpPushClient.TAG, "_tokenLock released");
				return res;
			} else {

				installation.setDeviceToken(token.getToken());
				try {
					// Status and error are copied only when present, so a plain token leaves them
					// unset on the installation; any exception here is printed and ignored.
					if (token.getStatus() != null) installation.setTokenStatus(token.getStatus());
					if (token.getErrorMessage() != null) installation.setTokenError(token.getErrorMessage(), token.getErrorCode());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// On SERVICE_NOT_AVAILABLE a backoff retry is requested; a non-forced token then
				// still returns true and is saved, while a forced one returns false.
				if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(token.getErrorMessage())) {
					Logger.error(AdpPushClient.TAG, "FCM:SERVICE_NOT_AVAILABLE ~> retryRegistrationBackoff...");
					client.retryGetTokenBackoff();
					if (token.isForceUpdate()) return false;
				} else {
					if (token.isForceUpdate()) {

						Logger.warn(AdpPushClient.TAG, "token force update!");
						// A forced token goes to updateDeviceToken instead of being saved by
						// onPostExecute.
						client.updateDeviceToken(token);
						return false;
					}
				}

			}
			Logger.debug(AdpPushClient.TAG, "_tokenLock released");
		}

		return res;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			Logger.info(AdpPushClient.TAG, "Got token, now registering installation");
			// restartServiceState is read for this save and then reset, so the flag applies to one
			// save only.
			client.saveInstallation(installation, client.restartServiceState);
			client.restartServiceState = false;
		}
	}
}
