/*
 * Records one notification run: its start time, modseq, sent and failed counts, and a success flag
 * that starts true.
 */
package objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CCNotificationsEpoch {

    public Date startDate;
    public int modseq;
    public int notificationsSent;
    public int notificationsFailed;
    public boolean success;
    public List logs;

    public CCNotificationsEpoch()
    {
        startDate = new Date();
        success = true;
        // The synchronized list lets several threads append log entries at the same time.
        logs =  Collections.synchronizedList(new ArrayList());

    }

}
