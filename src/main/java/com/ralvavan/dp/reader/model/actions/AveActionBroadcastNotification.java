/*
 * Carries a notification name and one optional parameter, both read from attributes of the same
 * name; each is null when its attribute is absent.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionBroadcastNotification extends AveActionDescription {

    private String _notificationName;
    private String _parameter;

    public AveActionBroadcastNotification() {
        super(ACTION_TYPE_BROADCAST_NOTIFICATION);
    }

    public String getNotificationName() {
        return _notificationName;
    }

    public String getParameter() {
        return _parameter;
    }
}
