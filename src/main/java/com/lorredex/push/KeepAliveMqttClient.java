package com.lorredex.push;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * MqttClient that can send the keep-alive ping on demand (the alarm-driven keep-alive).
 */
final class KeepAliveMqttClient extends MqttClient {

    KeepAliveMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    /** Sends a ping to the broker if the keep-alive interval has passed since the last activity. */
    void ping() throws MqttException {
        // aClient is inherited from MqttClient; the nulls pass no user context and no completion
        // listener.
        aClient.checkPing(null, null);
    }
}
