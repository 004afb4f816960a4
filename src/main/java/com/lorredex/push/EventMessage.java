/*
 * Builds an event message from a name, an installation id and raw JSON text. Normally only the
 * JSON's "data" object is kept, but for the two match event names under the two listed app ids the
 * whole object is kept. A top-level "id" becomes the message id, and text that is not valid JSON
 * throws IllegalArgumentException.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage extends ChabokMessage {
    private String name;
    private String installationId;
    private JSONObject data;

    public EventMessage(String name, String installationId, String rawJson){
        this.name = name;
        this.installationId = installationId;

        try{
            JSONObject jsonObject = new JSONObject(rawJson);

            boolean isMatchEvent= name.contentEquals("matchUserFeedback") || name.contentEquals("matchFeedbackStats");
            // Both conditions must hold; a match event under any other app id falls back to
            // reading "data".
            if (isMatchEvent && (AdpPushClient.get().getAppId().contentEquals("YOUR_DEV_APP_ID") || AdpPushClient.get().getAppId().contentEquals("YOUR_DEMO_APP_ID"))){
                this.data = jsonObject;
            }else if (jsonObject.has("data")){
                // If "data" is present but is not an object, the JSONException reaches the outer
                // catch and the constructor throws.
                this.data = jsonObject.getJSONObject("data");
            }

            if (jsonObject.has("id")){
                try {
                    // An id that cannot be read is printed and ignored rather than failing
                    // construction.
                    this.setId(jsonObject.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException e){
            throw new IllegalArgumentException("Invalid Json "+e.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public String getInstallationId() {
        return installationId;
    }

    public JSONObject getData() {
        return data;
    }
}
