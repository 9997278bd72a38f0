/*
 * Enumerates thread actions, each paired with a fixed integer code. getI returns a constant's code
 * and getE maps a code back to its constant, so the two undo each other for codes 0 through 10.
 */
package core.objects.enumerations;

public enum CCThreadActionType
{
    kThreadActionNone(0),
    kThreadActionArchive(1),
    kThreadActionDelete(2),
    kThreadActionMove(3),
    kThreadActionPin(4),
    kThreadActionStar(5),
    kThreadActionUnsubscribe(6),
    kThreadActionSnooze(7),
    kThreadActionReply(8),
    kThreadActionSpam(9),
    kThreadActionMore(10);

    private int i;

    CCThreadActionType(int i)
    {
        this.i = i;
    }

    /**
     * Each case mirrors a constructor code, so a new constant also needs a matching case here to
     * be found.
     */
    public static CCThreadActionType getE(int i)
    {
        switch (i)
        {
            case 0: return kThreadActionNone;
            case 1: return kThreadActionArchive;
            case 2: return kThreadActionDelete;
            case 3: return kThreadActionMove;
            case 4: return kThreadActionPin;
            case 5: return kThreadActionStar;
            case 6: return kThreadActionUnsubscribe;
            case 7: return kThreadActionSnooze;
            case 8: return kThreadActionReply;
            case 9: return kThreadActionSpam;
            case 10: return kThreadActionMore;
        }

        // Any code outside 0..10, such as 11 or -1, yields null, so callers must check the result.
        return null;
    }


    public int getI()
    {
        return this.i;
    }
}
