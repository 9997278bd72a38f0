/*
 * Integer codes for actions offered on a notification, numbered 0 to 4 from read through pin.
 */
package objects.enumerations;

public class CCNotificationActionType {

    public final static int kNotificationActionRead = 0;
    public final static int kNotificationActionReply = 1;
    public final static int kNotificationActionArchive = 2;
    public final static int kNotificationActionDelete = 3;
    public final static int kNotificationActionPin = 4;

}
