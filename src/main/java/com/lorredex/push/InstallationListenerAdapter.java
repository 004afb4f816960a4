/*
 * Relays the result of an installation request to the owning registration task. Each outcome posts
 * a status on the owner client's event bus, then forwards to the owner's callback if one is set.
 * The status is posted even when no callback exists.
 */
package com.lorredex.push;

final class InstallationListenerAdapter implements com.brasavel.sdk.data.callbacks.ModelCallback {

	private PushRegistrationTask owner;

	InstallationListenerAdapter(PushRegistrationTask owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess() {
		owner.client.eventBus.post(ChabokCommunicateStatus.InstallationSuccessfullySent);
		if (owner.callback != null)
			owner.callback.onSuccess(owner.installation);
	}

	@Override
	public void onFailure(Throwable t) {
		owner.client.eventBus.post(ChabokCommunicateStatus.FailInstallationReq);
		if (owner.callback != null)
			owner.callback.onFailure(t);
	}
}
