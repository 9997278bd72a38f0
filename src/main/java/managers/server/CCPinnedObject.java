/*
 * Value holding a session, an md5Hash and a numeric state, built through objectWithSession.
 * Equality and hash use only md5Hash and session, so objects differing only in state count as the
 * same in sets and maps.
 */
package managers.server;

import java.util.Objects;

public class CCPinnedObject {

    public String md5Hash, session;
    public double state;

    public static CCPinnedObject objectWithSession(String session, String md5Hash, double state) {
        CCPinnedObject o = new CCPinnedObject();
        o.md5Hash = md5Hash;
        o.session = session;
        o.state = state;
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
        CCPinnedObject that = (CCPinnedObject) o;
        // This object's md5Hash and session must be non-null, or equals throws.
        return md5Hash.equals(that.md5Hash) && session.equals(that.session);
    }

    @Override
    public int hashCode() {
        return Objects.hash(md5Hash, session);
    }

    @Override
    public String toString() {
        return "CCPinnedObject{"
                + "md5Hash='" + md5Hash + '\''
                + ", session='" + session + '\''
                + ", state=" + state
                + '}';
    }
}
