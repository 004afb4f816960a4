package com.lorredex.push;

/**
 * What the user did with a notification: opened it, dismissed it, or tapped one of its action
 * buttons (then actionID is set, and actionUrl when the button carries one).
 */
public class ChabokNotificationAction {

    public enum ActionType {
        Opened,
        Dismissed,
        ActionTaken
    }

    public ActionType type;
    public String actionID;
    public String actionUrl;
}
