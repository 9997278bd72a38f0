/*
 * Holds one message queued for later sending; two instances are equal when their mid values match,
 * whatever the other fields hold.
 */
package objects;

public class CCSendLaterMessage
{
    public String emlID;
    public String mid;
    public String session;
    public long timeStamp;

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CCSendLaterMessage))
        {
            return false;
        }

        return (((CCSendLaterMessage) o).mid.equals(mid));
    }
}
