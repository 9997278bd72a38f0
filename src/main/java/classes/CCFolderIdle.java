/*
 * Keeps a long-lived IDLE wait open for one folder over IMAP or Exchange, so that the server can
 * signal changes, and syncs the affected folders each time the wait returns. Every instance goes
 * into a static weak-value table, so the static foreground, background, reconnect and validateIdle
 * hooks can reach each live idler. start and stop set shouldIdle and call validate, which runs on
 * the session's imapIdleQueue and calls either idle or cancel. Each idle callback calls validate
 * again, which keeps the wait going until a condition fails. The timer's update restarts a wait
 * that has run too long.
 */
package classes;

import async.DelayedExecutor;

import caches.blocks.CCFolderIdleWeakBlock;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreDrawingManager;
import managers.render.CCUpdateDelegate;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCTaskObject;
import objects.CCTaskParentObject;
import objects.WeakValueHashTable;

import resource.LocalStrings;

import shared.CCConnectivity;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCResourceManager;
import shared.CCTime;

public class CCFolderIdle implements CCUpdateDelegate {
    /**
     * Set by start and cleared by stop; validate only starts a wait while this is true.
     */
    private boolean shouldIdle;
    /**
     * Shared by all instances and set while the app is in the background, so validate cancels
     * instead of idling.
     */
    private static boolean idleInBackground;
    private CCFolder folder;
    /**
     * True from the start of an attempt until its callback or failure clears it; startIfNeeded,
     * update and tasks read it.
     */
    private AtomicBoolean isIdling;
    /**
     * Counts idle starts since the last IMAP trigger, start, stop or cancel; validate stops
     * retrying once it exceeds 3.
     */
    private int numAttempts;
    /**
     * When the current IMAP wait began, or 0 when none is running; the Exchange call is given this
     * reference itself.
     */
    private AtomicReference<Double> startTime;

    /**
     * Holds instances weakly, so the static hooks can reach them without keeping collected
     * folders' idlers alive.
     */
    private static WeakValueHashTable<CCFolderIdle> runningIdle = new WeakValueHashTable<>();

    public CCFolderIdle(CCFolder cf) {
        folder = cf;
        isIdling = new AtomicBoolean(false);
        startTime = new AtomicReference<>(0.0);
        // Registration alone does not start a wait; start or startIfNeeded must follow.
        idleWasCreated(this);
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
    }

    private boolean canIdle() {
        return (folder != null && folder.session() != null && folder.session().imapIdleQueue != null);
    }

    /**
     * Resets the attempt count and start time, so the next validate may retry from scratch; the
     * Exchange branch does not check canIdle.
     */
    private void cancel() {
        numAttempts = 0;
        startTime.set(0.0);
        if (useExchange()) {
            folder.session().exchange().stopIdle();
        } else {
            if (!canIdle()) {
                return;
            }
            folder.session().imap().stopIdle();
        }
    }

    private void idle() {
        runOnQueue((fi) -> {
            if (fi != null) {
                // Incremented before dispatch, so every start counts, failed ones included.
                numAttempts++;
                if (useExchange()) {
                    idleForExchange();
                    return;
                }
                idleForImap();
                return;
            }
            CCLog.d("IDLE", "Deallocated - Idle");
        });

    }

    /**
     * Clears the background flag before revalidating, so each idler may start again.
     */
    public static void idleDidEnterForeground() {
        idleInBackground = false;
        for (CCFolderIdle idl : runningIdle.values()) {
            if (idl != null) {
                idl.validate();
            }
        }
    }

    private void idleForExchange() {
        synchronized (this) {
            isIdling.set(true);
            try {
                CCSession session = folder.session();
                // The callback always calls validate, which begins the next wait; isIdling stays
                // true on success, and a true result means the folders need syncing.
                session.exchange().idleInbox(startTime, session.ignoreCertificate(), (e, r) -> {
                    if (e != null) {
                        isIdling.set(false);
                        CCLog.e("[IDLE][EXCHANGE][Error]", e.toString());
                    } else {
                        if (r) {
                            sync();
                        }
                    }
                    validate();
                });
            } catch (Exception ex) {
                CCLog.e("[IDLE][EXCHANGE][Error]", "Couldn't start: " + ex);
                isIdling.set(false);
                validate();
            }
        }
    }

    private void idleForImap() {
        // The start time is set before the session check, so needsReset measures from this
        // attempt.
        startTime.set(CCTime.kSystemTime());
        isIdling.set(true);
        if (folder.session() == null || folder.session().imap() == null) {
            CCLog.d("IDLE", "No session or imap");
            isIdling.set(false);
            validate();
            return;
        }
        folder.session().imap().startIdle(folder, (e, r) -> {
            // Any return ends this wait; only a trigger without error resets the attempt count.
            isIdling.set(false);
            if (e != null) {
                CCLog.d("IDLE", "Exception: " + e.toString());
            } else {
                CCLog.d("IDLE", "Triggered: " + r);
                numAttempts = 0;
                sync();
            }
            validate();
        });
    }

    /**
     * Cancels each idler whose folder session matches ses by CCNullSafety.nullOrEquals; it leaves
     * the restart to a later validate.
     */
    public static void idleNeedsReconnectForSession(CCSession ses) {
        for (CCFolderIdle idl : runningIdle.values()) {
            if (idl != null && idl.folder != null && CCNullSafety.nullOrEquals(idl.folder.session(), ses)) {
                idl.cancel();
            }
        }
    }

    synchronized private void idleWasCreated(CCFolderIdle idle) {
        runningIdle.add(idle);
    }

    public static void idleWillEnterBackground() {
        idleInBackground = true;
        for (CCFolderIdle idl : runningIdle.values()) {
            if (idl != null) {
                idl.cancel();
            }
        }
    }

    /**
     * Example: startTime 1000 and now 1301 give 301 > 300, so the wait is reset; a startTime of 0
     * never resets.
     */
    private boolean needsReset() {
        return startTime.get() > 0 && CCTime.kSystemTime() - startTime.get() > 300;
    }

    /**
     * The weak reference keeps queued work from holding the idler alive; the block gets null when
     * the idler is gone or canIdle fails.
     */
    private void runOnQueue(CCFolderIdleWeakBlock b) {
        if (!canIdle()) {
            b.call(null);
            return;
        }
        WeakReference<CCFolderIdle> wf = new WeakReference<>(this);
        folder.session().imapIdleQueue.executeAsync(() -> {
            CCFolderIdle f = wf.get();
            b.call(f);
        });
    }

    private void start() {
        shouldIdle = true;
        numAttempts = 0;
        validate();
    }

    /**
     * iCloud sessions get a second pass 8 seconds later.
     */
    private void sync() {
        syncFolders();
        if (folder.session().isiCloud()) {
            syncFolders(8);
        }
    }

    private void syncFolders() {
        // Gmail's All Mail folder also refreshes Inbox and Trash; other folders refresh Archive and Trash.
        if (folder.session().isGmail() && folder.type() == 7)
        {
            if (folder.session().inbox() != null) {
                folder.session().inbox().synchronizeOnIdle();
            }
            folder.synchronizeOnIdle();

            if (folder.session().trash() != null) {
                folder.session().trash().synchronizeOnIdle();
            }
            return;
        }

        // Other folders sync themselves, then Archive and Trash when the session has them.
        folder.synchronizeOnIdle();

        if (folder.session().archive() != null) {
            folder.session().archive().synchronizeOnIdle();
        }

        if (folder.session().trash() != null) {
            folder.session().trash().synchronizeOnIdle();
        }
    }

    /**
     * The long cast truncates delay to whole seconds; the weak reference lets the pending task
     * skip a collected idler.
     */
    private void syncFolders(double delay) {
        WeakReference<CCFolderIdle> wf = new WeakReference<>(this);
        DelayedExecutor.getInstance().executeDelayed(()-> {
            CCFolderIdle c = wf.get();
            if (c != null) {
                c.syncFolders();
            }
        },
                (long)delay, TimeUnit.SECONDS);
    }

    /**
     * Gives one task per idler with a session, or null when there are none.
     */
    public static CCTaskParentObject tasks() {
        CCTaskParentObject parent = new CCTaskParentObject();
        parent.taskName = "IDLE";
        for (CCFolderIdle idl : runningIdle.values()) {
            if (idl != null && idl.folder.session() != null) {
                CCTaskObject task = new CCTaskObject();
                task.taskDescription = "IDLE";
                task.taskAccount = idl.folder.session().username();
                task.taskFolder = idl.folder.localizedDisplayName();
                task.taskState = idl.isIdling.get() ? "Running" : CCLocalizationManager.STR(
                        CCResourceManager.kResources().getIdForSTR(LocalStrings.Disconnected));
                parent.tasks.add(task);
            }
        }
        if (parent.tasks.size() > 0) {
            return parent;
        }
        return null;
    }

    private boolean useExchange() {
        return folder != null && folder.session() != null && folder.session().useExchange;
    }

    /**
     * Example: attempts 1 to 3 fail and each is retried; the fourth fails with numAttempts 4 > 3,
     * so cancel runs and resets it.
     */
    private void validate() {
        runOnQueue((fi) -> {
            if (fi != null) {
                if (CCConnectivity.kConnectivity().isConnected() && ((CCFolderIdle) fi).shouldIdle
                        && !idleInBackground && ((CCFolderIdle) fi).numAttempts <= 3) {
                    ((CCFolderIdle) fi).idle();
                    return;
                }
                ((CCFolderIdle) fi).cancel();
                return;
            }
            CCLog.d("IDLE", "Deallocated - Validate");
        });

    }

    synchronized public static void validateIdle() {
        for (CCFolderIdle idl : runningIdle.values()) {
            if (idl != null) {
                idl.validate();
            }
        }
    }

    /**
     * Skips start while a wait is active, so no second wait is issued.
     */
    public void startIfNeeded() {
        if (!isIdling.get()) {
            start();
        }
    }

    /**
     * Clearing shouldIdle makes the queued validate call cancel.
     */
    public void stop() {
        shouldIdle = false;
        numAttempts = 0;
        validate();
    }

    @Override
    public void update(double elapsed) {
        if (isIdling.get() && needsReset()) {
            cancel();
            validate();
        }
    }
}
