/*
 * Tracks connection and app lifecycle state from EventBus events and decides when locally stored
 * event data is sent. Data goes either as a publish over the live connection or as a separate
 * fallback request. Incoming events are stored in PushStorage, then routed by the connected,
 * connecting and connectionFailed flags. Sending marks stored events dirty. A later delivery,
 * installation or success signal discards them, while a failure clears the dirty flags so they can
 * be sent again. Publishes are matched to deliveries through pending ids, and
 * sendingWithInstallation holds back a publish on connect while an installation request is
 * expected to carry the data.
 */
package com.lorredex.push;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventDataSender {

    /**
     * The lifecycle flags are set only by onEvent(AppState); foreground stays true after
     * BACKGROUND, so background||foreground is false only before the app first reaches either
     * state.
     */
    private boolean launched = false;
    private boolean connected = false;
    private boolean connecting = false;
    private boolean foreground = false;
    private boolean background = false;
    /**
     * Set by a socket timeout, refusal or connection error and cleared only on CONNECTED; while
     * true, a connecting state no longer holds data back and FOREGROUND does not publish.
     */
    private boolean connectionFailed = false;
    /**
     * True while a registration or installation update is expected to carry the stored events; it
     * stops the CONNECTED handler from publishing the same data a second time.
     */
    private boolean sendingWithInstallation = false;

    private String tag = ChabokCommunicateStatus.class.getName();
    private EventBus eventBus = EventBus.getDefault();
    private static EventDataSender instance;

    /**
     * Lazily creates the single instance and registers it with the default EventBus, which then
     * delivers each posted event to the onEvent overload whose parameter type matches.
     */
    public static EventDataSender getInstance() {
        if (instance == null) {
            instance = new EventDataSender();
            instance.eventBus.register(instance);
        }
        return instance;
    }

    public final void onEvent(ConnectionStatus status) {
        // Both flags are reset on every status so only the latest one holds; any status other than
        // CONNECTED or CONNECTING leaves the sender treated as offline.
        connected = false;
        connecting = false;
        if (status == ConnectionStatus.CONNECTED) {
            connected = true;
            connectionFailed = false;

            Logger.debug(tag, "-- Connected to server. Check storage to publish dirty event data.");
            // Skips the publish while an installation request is carrying the data; the flag is
            // then cleared so the next connection does publish.
            if (!sendingWithInstallation && PushStorage.hasStoredData()) {
                sendEventDataWithPublishFallback();
            }

            sendingWithInstallation = false;
        } else if (status == ConnectionStatus.CONNECTING) {
            connecting = true;
        }
    }

    public final void onEvent(AppState appState) {
        if (appState == AppState.LAUNCH) {
            launched = true;
            background = false;
        } else if (appState == AppState.FOREGROUND) {
            // Publishes only for a LAUNCH followed by FOREGROUND after the app was already
            // foregrounded or backgrounded once, e.g. BACKGROUND sets foreground, LAUNCH sets
            // launched, then FOREGROUND sends; on the very first launch foreground is still false,
            // so nothing is sent here.
            if (launched && foreground) {
                launched = false;
                if (!connectionFailed) {
                    sendEventDataWithPublishFallback();
                }
            }
            background = false;
            foreground = true;
        } else if (appState == AppState.BACKGROUND) {
            launched = false;
            foreground = true;
            background = true;
        } else if (appState == AppState.INITIALIZED) {
            Logger.debug(tag, "-- Initialize sdk, Clear dirty event data status from storage");
            // Clearing the dirty flags lets events marked during an earlier run be picked up again
            // by the next send.
            if (PushStorage.hasStoredData()) {
                PushStorage.clearDirtyFlags();
            }
        } else if (appState == AppState.REGISTERING) {
            if (PushStorage.hasStoredData()) {
                Logger.debug(tag, "-- We have events data. Start registering to server. Change sendingWithInstallation to TRUE.");
                sendingWithInstallation = true;
            }
        } else if (appState == AppState.REGISTERED) {
            if (PushStorage.hasStoredData()) {
                Logger.debug(tag, "Device registered and clean dirty data from storage");
                sendingWithInstallation = false;
                // Registration succeeded with the events attached, so the dirty events it carried
                // are dropped.
                PushStorage.discardDirtyEvents();
            }
        }
    }

    public final void onEvent(ChabokCommunicateEvent communicateEvent) {
        Logger.debug(tag, "-- Has communicateEvent status = " + communicateEvent.status);

        // Events with data are stored before routing, except a delivery acknowledgement, which
        // only settles a pending publish.
        if (communicateEvent.data != null) {
            String pId = communicateEvent.data.optString("id");
            if (communicateEvent.status == ChabokCommunicateStatus.PublishDelivered) {
                if (pId != null) {
                    // A match means the published batch arrived, so its dirty events are
                    // discarded; an id that was never pending changes nothing.
                    if (PushStorage.consumePendingId(pId)) {
                        PushStorage.discardDirtyEvents();
                    }
                }
                return;
            } else if (communicateEvent.status == ChabokCommunicateStatus.NotConnectedToPushTrackEvent) {
                try {
                    // For this status the id sits in the nested data object; if reading it fails,
                    // the top-level id read above is kept.
                    pId = communicateEvent.data.getJSONObject("data").optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (pId != null) {
                    PushStorage.addPendingId(pId);
                }
            }
            PushStorage.storeEvent(communicateEvent.data);
        }

        // Shown and dismissed notifications, like background publishes below, always go through
        // the fallback request regardless of connection state.
        if (communicateEvent.status == ChabokCommunicateStatus.DismissedNotification || communicateEvent.status == ChabokCommunicateStatus.ShownNotification) {
            sendEventDataWithFallbackRequest();
            return;
        } else if (communicateEvent.status == ChabokCommunicateStatus.ClickedNotification) {
            Logger.debug(tag, "-- User tapped on notification when, background = " + background + " , launched = " + launched + " , foreground = " + foreground);
        } else if (communicateEvent.status == ChabokCommunicateStatus.GotDeepLink) {
            Logger.debug(tag, "-- Get deep-link data...");
            // Deep-link data stays in storage until a lifecycle flag is set; it then goes out with
            // a later installation or publish.
            if (!(background || foreground)) {
                Logger.debug(tag, "-- Ignore send deep-link data now, wait for launching the app and send by installation or publish request");
                return;
            }
        } else if (communicateEvent.status == ChabokCommunicateStatus.PublishInBackground) {
            Logger.debug(tag, "~~~~~~~~~> Sending publish in background data with event data if has eventData in storage");
            sendEventDataWithFallbackRequest();
            return;
        }
        // Remaining statuses, clicks included, pick the route from connection state: publish when
        // connected, wait during a connection attempt that has not yet failed, otherwise the
        // fallback request.
        if (this.connected) {
            sendEventDataWithPublishFallback();
        } else if (this.connecting && !this.connectionFailed) {
            Logger.debug(tag, "-- Ignore for sending data to server because of is in connecting mode.");
        } else {
            sendEventDataWithFallbackRequest();
        }
    }

    public final void onEvent(ChabokCommunicateStatus status) {
        // Failures clear the dirty flags so the marked events stay stored and are sent again
        // later, while success discards them; this overload also receives the fallback request's
        // callback results.
        if (status == ChabokCommunicateStatus.FailInstallationReq) {
            Logger.debug(tag, "-- Couldn't append event data to installation:(");
            if (PushStorage.hasStoredData()) {
                PushStorage.clearDirtyFlags();
            }
            return;
        } else if (status == ChabokCommunicateStatus.FailEventFallbackReq) {
            Logger.debug(tag, "-- Couldn't sent event data with fallback request. :(");
            if (PushStorage.hasStoredData()) {
                PushStorage.clearDirtyFlags();
            }
            return;
        } else if (status == ChabokCommunicateStatus.InstallationSuccessfullySent) {
            if (PushStorage.hasStoredData()) {
                PushStorage.discardDirtyEvents();
            }
            return;
        } else if (status == ChabokCommunicateStatus.NeedToSendWithFallbackRequest) {
            Logger.debug(tag, "-- Need to send event data with fallback request.");
        } else if (status == ChabokCommunicateStatus.UpdatingInstallation) {
            if (PushStorage.hasStoredData()) {
                Logger.debug(tag, "-- We have events data and updating installation. Change sendingWithInstallation to TRUE.");
                sendingWithInstallation = true;
            }
            return;
        } else if (status == ChabokCommunicateStatus.SOCKET_TIMEOUT) {
            Logger.debug(tag, "-- Connection timeout = " + connectionFailed + ", Check storage to send data if needed.");
            // Marking the failure makes later events skip the wait-while-connecting branch and use
            // the fallback request.
            connectionFailed = true;
            connected = false;
            if (PushStorage.hasStoredData()) {
                sendEventDataWithFallbackRequest();
            }
            return;
        } else if (status == ChabokCommunicateStatus.CONNECTION_REFUSED || status == ChabokCommunicateStatus.CONNECTION_ERROR) {
            Logger.debug(tag, "------------ Connection has error. try to use events request.");
            connectionFailed = true;
            connected = false;
            if (PushStorage.hasStoredData()) {
                sendEventDataWithFallbackRequest();
            }
            return;
        }
        if (PushStorage.hasStoredData()) {
            sendEventDataWithFallbackRequest();
        }
    }

    /**
     * Marks the stored events dirty and publishes them under a fresh UUID kept as a pending id;
     * the PublishDelivered event carrying that id later discards them.
     */
    private void sendEventDataWithPublishFallback() {
        Logger.debug(tag, "-- sendEventDataWithPublishFallback: hasData = " + PushStorage.hasStoredData());

        if (PushStorage.hasStoredData()) {
            Logger.debug(tag, "-- Sending Event Data With Publish Fallback:");

            JSONArray eventData = getCachedEventData();
            String id = UUID.randomUUID().toString();
            PushStorage.addPendingId(id);
            AdpPushClient.get().publishClientEvents(id, eventData);
        }
    }

    /**
     * Requires an installation id before anything is sent; the outcome comes back through onEvent
     * as a success or failure status.
     */
    private void sendEventDataWithFallbackRequest() {
        boolean hasData = PushStorage.hasStoredData();
        Logger.debug(tag, "-- sendEventDataWithFallbackReq: isHasData = " + hasData);

        if (AdpPushClient.get().getInstallationId() == null) {
            Logger.debug(tag, "Not initialized yet to send fallback event...");
            return;
        }

        if (hasData) {
            JSONArray eventData = getCachedEventData();

            // A null batch means nothing was marked, so the dirty set is discarded and no request
            // is made.
            if (eventData == null) {
                Logger.debug(tag, "-- For unknown reason eventData is null but try to send eventData with fallback!!!!! :-|");
                PushStorage.discardDirtyEvents();
                return;
            }

            AdpPushClient.get().sendEventData(eventData, new Callback() {
                @Override
                public void onSuccess(Object data) {
                    EventDataSender.this.onEvent(ChabokCommunicateStatus.InstallationSuccessfullySent);
                }

                @Override
                public void onFailure(Throwable th) {
                    EventDataSender.this.onEvent(ChabokCommunicateStatus.FailEventFallbackReq);
                }
            });
        }
    }

    /**
     * Marks the stored events dirty and returns them, or null when storage is empty or the marked
     * batch has no entries.
     */
    public static JSONArray getCachedEventData() {
        JSONArray eventData = null;

        if (PushStorage.hasStoredData()) {
            eventData = PushStorage.markDirtyEvents();
            if (eventData == null || eventData.length() == 0) {
                return null;
            }
            return eventData;
        }
        return null;
    }

    /**
     * Returns true only when the payload parses as JSON and its id was a pending publish id, which
     * is consumed; a parse failure yields false.
     */
    public static boolean deleteEventData(SecureString payload) {
        try {
            JSONObject payloadJson = new JSONObject(payload.reveal());
            String id = payloadJson.optString("id");
            if (PushStorage.consumePendingId(id)) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
