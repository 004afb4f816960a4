/*
 * Pairs a JSON payload with a status value so both travel together as one event object.
 */
package com.lorredex.push;

import org.json.JSONObject;

class ChabokCommunicateEvent {

    public JSONObject data;
    public ChabokCommunicateStatus status;

    public ChabokCommunicateEvent(JSONObject data, ChabokCommunicateStatus status){
        this.data = data;
        this.status = status;
    }
}
