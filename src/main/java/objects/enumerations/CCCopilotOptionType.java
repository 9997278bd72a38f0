/*
 * Integer codes for reply types: positive, negative or delay, numbered 0 to 2.
 */
package objects.enumerations;

public class CCCopilotOptionType {

    public final static int REPLY_TYPE_POSITIVE = 0;
    public final static int REPLY_TYPE_NEGATIVE = 1;
    public final static int REPLY_TYPE_DELAY = 2;

}
