package com.lorredex.push;

/**
 * Turns installation results into event-bus statuses and then forwards them to the optional
 * callback on the owner.
 */
final class InstallationListenerAdapter implements com.MRR.NZV.NZV.NZV.HUI {

	private AdpPushClient$10 owner;

	InstallationListenerAdapter(AdpPushClient$10 owner) {
		this.owner = owner;
	}

	@Override
	public void NZV() {
		// The status is posted even when no callback is set.
		owner.client.eventBus.post(ChabokCommunicateStatus.InstallationSuccessfullySent);
		if (owner.callback != null)
			owner.callback.onSuccess(owner.installation);
	}

	@Override
	public void NZV(Throwable t) {
		owner.client.eventBus.post(ChabokCommunicateStatus.FailInstallationReq);
		if (owner.callback != null)
			owner.callback.onFailure(t);
	}
}
