/*
 * Holds one tracked record made of a session, an MD5 hash string, a timestamp and a readBy map;
 * objectWithSession stores the given references as they are.
 */
package objects;

import java.util.concurrent.ConcurrentHashMap;

public class CCTrackedObject {

    public String md5Hash;
    public String session;
    public double ts;
    public ConcurrentHashMap readBy;

    public static CCTrackedObject objectWithSession(String session,String md5Hash,ConcurrentHashMap readBy,double ts){
        CCTrackedObject object = new CCTrackedObject();
        object.session = session;
        object.md5Hash = md5Hash;
        object.ts = ts;
        object.readBy = readBy;

        return object;
    }

    public String description() {
        return "[Tracker] - > (" + session + "," + md5Hash + "," + ts + ")";
    }

    /**
     * Only session and md5Hash take part, so ts and readBy never affect hash or isEqual; hash
     * throws NullPointerException if either is null.
     */
    public int hash() {
        return session.hashCode()^md5Hash.hashCode();
    }

    public boolean isEqual(Object other) {
        if (other instanceof CCTrackedObject) {
            CCTrackedObject o = (CCTrackedObject) other;
            return o.session.equals(session) && o.md5Hash.equals(md5Hash);
        }
        return false;
    }
}
