/*
 * Pairs a Realm object with a flag that says whether to delete it or save it.
 */
package core.managers.realm.objects;

import java.util.concurrent.atomic.AtomicBoolean;

public class CCRealmOp
{
    public CCRealmObject object;
    public AtomicBoolean needsDelete;
}
