/*
 * Contract for scheduling a notification under a key and later unscheduling it by that key.
 */
package objects;

import java.util.ArrayList;
import java.util.Date;

public interface CCEventsNotifier {
    void scheduleNotificationWithKey(String key, String title, String description, String date, ArrayList attachments, Date d);
    boolean unscheduleNotificationForKey(String key);
}
