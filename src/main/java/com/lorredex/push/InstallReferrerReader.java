/*
 * Fetches the Google Play install referrer and passes its referrer string, click timestamp and
 * install-begin timestamp to a TrafficListener. The constructor queues connect() on a Timer, and
 * connect() builds an InstallReferrerClient and starts a connection with this object as the state
 * listener. The setup callback then does one of three things: it reads the details and sets the
 * read flag, schedules a retry, or closes the client. A lost service also schedules a retry.
 * Retries call connect() again on the same Timer 3000 ms later, two at most, and stop once the
 * referrer has been read.
 */
package com.lorredex.push;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

final class InstallReferrerReader implements InstallReferrerStateListener {

    private final Context context;
    private final TrafficListener referrerCallback;
    /**
     * Becomes true only after the listener has returned; once it is true, connect() builds no new
     * client and scheduleRetry() closes the connection instead of retrying.
     */
    private final AtomicBoolean referrerRead;
    /**
     * Attempts queued here run on this Timer's single background thread rather than on the
     * caller's thread.
     */
    private Timer retryTimer = new Timer();
    /**
     * Counts the retries scheduled so far, which are compared against a limit of 2.
     */
    private int retryCount;
    private InstallReferrerClient referrerClient;

    public InstallReferrerReader(Context context, TrafficListener listener) {
        this.context = context;
        this.referrerCallback = listener;
        referrerRead = new AtomicBoolean(false);
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connect();
            }
        }, 0);
        retryCount = 0;
    }

    public void connect() {
        // A client kept from an earlier attempt is restarted through
        // InstallationCallback.invokeMethod; only if that call throws is it closed and replaced
        // below.
        if (referrerClient != null) {
            try {
                InstallationCallback.invokeMethod(referrerClient,"startConnection", null, new Object[0]);
                return;
            } catch (Exception e) {
                Logger.errorWithCause(Logger.logTag, "Call to Play startConnection error: " + e.getMessage(), e);
            }
        }
        closeConnection();
        if (referrerRead.get()) {
            Logger.debug(Logger.logTag, "Install referrer has already been read");
            return;
        }
        // Without a Context no client can be built, so the attempt ends and no retry is scheduled.
        if (context == null) {
            return;
        }
        try {
            referrerClient = InstallReferrerClient.newBuilder(this.context).build();
            // The outcome arrives later through onInstallReferrerSetupFinished or
            // onInstallReferrerServiceDisconnected.
            referrerClient.startConnection(this);
        } catch (Exception e) {
            Logger.errorWithCause(Logger.logTag, "startConnection error (" + e.getMessage() + ") thrown by (" + e.getClass().getCanonicalName() + ")", e);
        }
    }

    /**
     * Clears the field even when ending the connection throws, so the next connect() builds a
     * fresh client.
     */
    private void closeConnection() {
        if (referrerClient == null)
            return;
        try {
            InstallationCallback.invokeMethod(referrerClient,"endConnection", null, new Object[0]);
            Logger.debug(Logger.logTag, "Install Referrer API connection closed");
        } catch (Exception e) {
            Logger.debug(Logger.logTag, "closeReferrerClient error " + e.getMessage()+ "thrown by " +e.getClass().getCanonicalName());
        }
        referrerClient = null;
    }

    @Override
    public void onInstallReferrerSetupFinished(final int responseCode) {
        boolean needToRetry = false;
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    // Connection established
                    if (referrerClient == null) {
                        referrerClient = InstallReferrerClient.newBuilder(this.context).build();
                    }

                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    String referrer = response.getInstallReferrer();
                    long clickTime = response.getReferrerClickTimestampSeconds();
                    long installTime = response.getInstallBeginTimestampSeconds();

                    // If the listener throws an unchecked exception, the generic catch below logs
                    // it, the flag stays false and the connection is closed with no retry.
                    referrerCallback.onTrafficUpdate(referrer, clickTime, installTime);
                    referrerRead.set(true);
                    Logger.debug(Logger.logTag, "Install Referrer read successfully. Closing connection");
                } catch (RemoteException ex) {
                    Logger.errorWithCause(Logger.logTag, "Couldn't get install referrer from client (" + ex.getMessage() + "). Retrying...", ex);
                    needToRetry = true;
                } catch (Exception ex) {
                    Logger.errorWithCause(Logger.logTag, "Install referrer client is null for unknown reason.", ex);
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Logger.debug(Logger.logTag, "Install Referrer API not supported by the installed Play Store app. Closing connection");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Logger.debug(Logger.logTag, "Could not initiate connection to the Install Referrer service. Retrying...");
                needToRetry = true;
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                Logger.debug(Logger.logTag, "Play Store service is not connected now. Retrying ...");
                needToRetry = true;
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                Logger.debug(Logger.logTag, "Install Referrer API general errors caused by incorrect usage. Retrying...");
                needToRetry = true;
                break;
            default:
                Logger.debug(Logger.logTag, "Unexpected response code of install referrer response: " + responseCode + ". Closing connection");
                break;
        }
        // A retry leaves the client open so that connect() can restart it; every other outcome
        // closes it.
        if (needToRetry) {
            scheduleRetry();
        } else {
            closeConnection();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        Logger.debug(Logger.logTag, "Connection to install referrer service was lost. Retrying ...");
        scheduleRetry();
    }

    /**
     * Retries stop once the referrer is read or after two attempts; past the limit the connection
     * is closed.
     */
    private void scheduleRetry() {
        if (referrerRead.get()) {
            Logger.debug(Logger.logTag, "Install referrer has already been read");
            closeConnection();
            return;
        }

        // Example: counts 0 and 1 each schedule a retry and rise to 1 and 2; at 2 the test 3 > 2
        // closes the connection, giving the first attempt plus two retries.
        if (retryCount + 1 > 2) {
            Logger.debug(Logger.logTag, "Limit number of retry of 2 for install referrer surpassed");
            closeConnection();
            return;
        }

        retryCount +=1;
        Logger.debug(Logger.logTag, "Retry number " + retryCount + " to connect to install referrer API");
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connect();
            }
        }, 3000);
    }
}
