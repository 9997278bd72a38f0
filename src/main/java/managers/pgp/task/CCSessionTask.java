/*
 * A task bound to one session; the session field is all it adds.
 */
package managers.pgp.task;

import objects.CCSession;

public class CCSessionTask extends CCTask {
    public CCSession session;

    CCSessionTask(CCSession session) {
        this.session = session;
    }
}
