/*
 * Pairs a session and md5Hash with a timestamp read through getTS. Equality and hash ignore the
 * timestamp, so a hash set holds one snooze per session and hash pair, and adding one with a new
 * time keeps the old entry.
 */
package managers.server;

import java.util.Objects;

public class CCSnooze {

    public String session;
    public String md5Hash;
    /**
     * Package-private, so code outside the package reads it through getTS.
     */
    Double ts;

    public static CCSnooze objectWithSession(String session, String md5Hash, Double timeStamp) {
        CCSnooze o = new CCSnooze();
        o.session = session;
        o.md5Hash = md5Hash;
        o.ts = timeStamp;
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CCSnooze ccSnooze = (CCSnooze) o;
        return session.equals(ccSnooze.session) && md5Hash.equals(ccSnooze.md5Hash);
    }

    public Double getTS() {
        return ts;
    }

    @Override
    public int hashCode() {
        return Objects.hash(session, md5Hash);
    }

    @Override
    public String toString() {
        return "CCSnooze{"
                + "session='" + session + '\''
                + ", md5Hash='" + md5Hash + '\''
                + ", ts=" + ts
                + '}';
    }

}
