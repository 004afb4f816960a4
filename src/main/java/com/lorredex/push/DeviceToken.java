/*
 * Carries a push token with its status, error details, the caller that produced it and a
 * force-update flag. The one-argument constructor leaves status and error message null. The error
 * constructor sets status to "ERR" with the given message and code. Caller id and force update are
 * set afterwards through their setters.
 */
package com.lorredex.push;

public class DeviceToken {
	private SecureString token;
	private String status;
	private String errorMessage;
	private int errorCode;
	private String callerId = null;
	private boolean forceUpdate = false;

	public DeviceToken(SecureString token) {
		this.token = token;
	}

	public DeviceToken(SecureString token, String errorMessage, int errorCode) {
		this.token = token;
		this.status = "ERR";
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public final void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public final String getCallerId() {
		return callerId;
	}

	public final void setForceUpdate(boolean forceUpdate){
		this.forceUpdate = forceUpdate;
	}

	public final boolean isForceUpdate(){
		return forceUpdate;
	}
	public final SecureString getToken() {
		return token;
	}

	public final String getStatus() {
		return status;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final int getErrorCode() {
		return errorCode;
	}

}
