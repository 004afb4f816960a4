package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivery report received on the delivery topic; id and channel come from its JSON. Invalid JSON
 * raises IllegalArgumentException.
 */
public class DeliveryMessage extends ChabokMessage {
    private final String subject;

    public DeliveryMessage(String subject, String json) {
        this.subject = subject;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing key gives null rather than an empty string.
            setId(jsonObject.optString("id", null));
            setChannel(jsonObject.optString("channel", null));
        } catch (JSONException e) {
            // Unchecked, so callers need not catch it; only the parse error's message is kept.
            throw new IllegalArgumentException("Invalid Json " + e.getMessage());
        }
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String getIntentType() {
        return AdpPushClient.PUSH_DELIVERY_RECEIVED_INTENT;
    }
}
