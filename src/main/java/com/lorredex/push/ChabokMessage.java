package com.lorredex.push;

/**
 * A message received on a realtime topic: its id and the channel it came on.
 */
public class ChabokMessage {
    private String id;
    private String channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * @return the broadcast action for this kind of message, or null when it is not broadcast
     */
    public String getIntentType() {
        // Null here, so plain messages are not broadcast; DeliveryMessage overrides this.
        return null;
    }
}
