/*
 * Groups reversible folder operations under a title, message, image and creation date. The
 * operations are kept in a list guarded by a lock that is supplied from outside. Only objects
 * implementing MailCoreReversibleOperation are added or removed. reversibleOperations returns the
 * list that CCNullSafety.newList builds while the lock is held.
 */
package managers.mailcorefolderoperations;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;

import objects.CCDrawable;
import objects.CCNullSafety;
import objects.CCSession;

public class MailCoreReversibleCheckpoint
{
    public String title;
    public String message;
    public CCDrawable image;
    public ArrayList<Object> ops;
    public Date date;
    /**
     * The constructor does not set this, so it must be assigned before any method below runs,
     * since each one locks it.
     */
    public Lock lock;


    public MailCoreReversibleCheckpoint(String title, String message, CCDrawable image)
    {
        this.title = title;
        this.message = message;
        this.image = image;

        ops = new ArrayList<>();
        date = new Date();
    }

    public static MailCoreReversibleCheckpoint checkpointWithTitle(String title, String message, CCDrawable image)
    {
        return new MailCoreReversibleCheckpoint(title, message, image);
    }

    public void purgeOperationsForSession(CCSession session)
    {
        lock.lock();

        for (Object object : CCNullSafety.newList(ops)){
           // Every stored object must also be a CCFolderBaseOperation, or this cast throws.
           CCFolderBaseOperation op = (CCFolderBaseOperation) object;
           // Matching uses CCNullSafety.nullOrEquals on the operation's own session.
           if (CCNullSafety.nullOrEquals(op.sessionForOperation(), session)) {
               ops.remove(op);
           }
        }

        lock.unlock();
    }

    public void registerOperation(Object op)
    {
        if (op instanceof MailCoreReversibleOperation) {
            lock.lock();
            ops.add(op);
            lock.unlock();
        }

    }

    public ArrayList reversibleOperations()
    {
        lock.lock();
        ArrayList list = CCNullSafety.newList(ops);
        lock.unlock();
        return list;
    }

    public void unregisterOperation(Object op)
    {
        if (op instanceof MailCoreReversibleOperation) {
            lock.lock();
            ops.remove(op);
            lock.unlock();
        }

    }
}
