/*
 * Participant roles as distinct powers of two, so they combine as bit flags; for example,
 * SENDER|CC gives 5.
 */
package objects;

public class MessageParticipants {
    public static final int PARTS_SENDER = 1;

    public static final int PARTS_RECEIPIENTS = 2;

    public static final int PARTS_CC = 4;

    public static final int PARTS_BCC = 8;

}
