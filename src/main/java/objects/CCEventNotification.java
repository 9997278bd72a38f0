/*
 * Holds one event notification: its type, event name, title, body and attachments, plus the valid
 * and date blocks exactly as passed. The constructor just assigns each argument to its field.
 */
package objects;

import java.util.ArrayList;

import objects.blocks.CCEventNotificationDateBlock;
import objects.blocks.CCEventNotificationValidBlock;
import objects.enumerations.EventNotificationType;

public class CCEventNotification {
    public EventNotificationType type;
    public String event;
    public String title;
    public String body;
    public ArrayList attachments;
    public CCEventNotificationValidBlock validBlock;
    public CCEventNotificationDateBlock dateBlock;

    public CCEventNotification(EventNotificationType type, String event, String title, String body, ArrayList attachments, CCEventNotificationValidBlock validBlock, CCEventNotificationDateBlock dateBlock) {
        this.type = type;
        this.event = event;
        this.title = title;
        this.body = body;
        this.attachments = attachments;
        this.validBlock = validBlock;
        this.dateBlock = dateBlock;
    }
}
