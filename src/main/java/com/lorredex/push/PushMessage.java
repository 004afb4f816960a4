/*
 * Turns a realtime message between a JSON string and an object of flat fields. fromJson parses the
 * text, copies each known key into a field and stamps the parse time. toJson builds a fresh
 * JSONObject from the same fields and returns its text. The id and channel live in the
 * ChabokMessage base through setId, getId and setChannel, and of the two only the id goes back
 * into the JSON.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A realtime message. toJson writes each property under its own name and fromJson reads them back;
 * the channel comes from the topic and receivedAt is the time of parsing.
 */
public class PushMessage extends ChabokMessage {
    private String user;
    private String body;
    private long createdAt;
    private long expireAt;
    /**
     * Local clock in milliseconds at parse time. toJson does not write it, so a message rebuilt
     * from its own JSON gets a new stamp.
     */
    private long receivedAt;
    /**
     * The nested data and notification objects are kept as the parsed JSONObject instances rather
     * than copied, so a change made through getData or getNotification shows in a later toJson.
     */
    private JSONObject data;
    private JSONObject notification;
    private String alertTitle;
    private String alertText;
    private String sound;
    private String trackId;
    private boolean notify;
    private boolean inApp;
    private boolean live;
    private boolean stateful;

    /**
     * A missing body reads as "", missing times as 0 and missing flags as false.
     */
    public static PushMessage fromJson(String json, String channel) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        PushMessage message = new PushMessage();
        // A null fallback leaves the id null when the key is absent rather than making it an empty
        // string. The other optional strings below follow the same rule, unlike body.
        message.setId(jsonObject.optString("id", null));
        // The channel comes from the caller and is never read from the JSON text. toJson does not
        // write it back either.
        message.setChannel(channel);
        message.user = jsonObject.optString("user", null);
        message.body = jsonObject.optString("body", "");
        message.createdAt = jsonObject.optLong("createdAt");
        message.expireAt = jsonObject.optLong("expireAt");
        message.receivedAt = System.currentTimeMillis();
        message.data = jsonObject.optJSONObject("data");
        message.notification = jsonObject.optJSONObject("notification");
        message.alertTitle = jsonObject.optString("alertTitle", null);
        message.alertText = jsonObject.optString("alertText", null);
        message.sound = jsonObject.optString("sound", null);
        message.trackId = jsonObject.optString("trackId", null);
        message.notify = jsonObject.optBoolean("notify");
        message.inApp = jsonObject.optBoolean("inApp");
        message.live = jsonObject.optBoolean("live");
        message.stateful = jsonObject.optBoolean("stateful");
        return message;
    }

    /**
     * Null properties are left out.
     */
    public String toJson() {
        // JSONObject.put declares the checked JSONException. It is rethrown as
        // IllegalStateException below so toJson keeps a plain String result.
        try {
            return new JSONObject()
                    .put("id", getId())
                    .put("user", user)
                    .put("body", body)
                    .put("createdAt", createdAt)
                    .put("expireAt", expireAt)
                    .put("data", data)
                    .put("notification", notification)
                    .put("alertTitle", alertTitle)
                    .put("alertText", alertText)
                    .put("sound", sound)
                    .put("trackId", trackId)
                    .put("notify", notify)
                    .put("inApp", inApp)
                    .put("live", live)
                    .put("stateful", stateful)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Names the intent action this message kind is tied to; a push message answers with the
     * client's received-message action.
     */
    @Override
    public String getIntentType() {
        return AdpPushClient.PUSH_MSG_RECEIVED_INTENT;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getNotification() {
        return notification;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertText() {
        return alertText;
    }

    public String getSound() {
        return sound;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isStateful() {
        return stateful;
    }
}
