/*
 * Keeps a per-account record of snoozed mail threads, ordered by wake time, and keeps it in step
 * with snooze times stored through the Firebase manager. snoozeThread registers a wake time for
 * each md5 key of a thread's mids, stamps the thread, and then adds it to or removes it from the
 * shared sorted set. Firebase callbacks and synchronize feed server records through
 * synchronizeHelperForObjects, which rebuilds the per-session mid sets and clears threads the
 * server no longer lists. validate then schedules a delayed refresh for the earliest pending wake
 * time, and queueSnoozeRefresh pushes woken threads back to the inbox. wakeTimeForSnoozeTag turns
 * a SnoozeOption tag plus user preferences into a concrete wake date.
 */
package managers.server;

import async.DelayedExecutor;
import async.Executor;

import caches.CanaryCoreThreadCache;

import classes.TimeConverter;
import classes.UniqueSortedArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreRelationsManager;
import managers.firebase.CanaryCoreFirebaseDelegate;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.blocks.CCSnoozeCompletionBlock;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSession;
import objects.CCThread;

import render.UniqueArray;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCRealm;
import shared.CCResourceManager;

/**
 * Snooze management.
 */
public class CanaryCoreSnoozeManager implements CanaryCoreFirebaseDelegate {

    private static String TAG = "[Snooze]";
    public static final String SECURE_SEND_PREFIX = "ss";
    public static final String SEND_LATER_PREFIX = "sl";
    public static final String SNOOZE_PREFIX = "sn";
    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile CanaryCoreSnoozeManager mInstance;
    /**
     * Threads held as snoozed, kept in ascending wake-time order by the comparator set in the
     * constructor; validate relies on that order to find the next wake-up.
     */
    UniqueSortedArray<CCThread> snoozedThreads;
    /**
     * Mids the last server sync reported as snoozed, keyed by session username.
     * synchronizeHelperForObjects replaces each entry whole, and snoozeThread reads it to find
     * further md5 keys to update.
     */
    ConcurrentHashMap<String,Set<String>> snoozedMids;
    Double accumDt;
    /**
     * The single pending refresh task used when not on Windows; validate cancels it before
     * scheduling the next one.
     */
    private ScheduledFuture snoozeRefreshFuture = null;
    /**
     * Pending wake tasks on Windows, keyed by thread tid; validate cancels and clears every entry
     * before scheduling again.
     */
    private final Map<Long,ScheduledFuture> snoozeNotifyFutureMap;

    /**
     * Adds the thread only when its wake time is still ahead and at least one of its mids has a
     * realm key in the account's inbox; the loop stops at the first hit. On success the wake
     * modseq is bumped before the Snoozed folder's headers are updated, and the views are
     * refreshed. Returns false when nothing changed.
     */
    private boolean attemptToAddThread(CCThread thread) {
        if (thread.wakeTime() > kCurrTime()) {
            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
            boolean found = false;
            for(String mid : thread.iterableMids()) {
                found = CCRealm.kRealm().hasKeyForFolder(session.inbox(), mid);
                if (found) {
                    break;
                }
            }
            if (found) {
                snoozedThreads.put(thread);
                thread.incrementWakeModseq();
                session.snoozed().updateThreadHeaders(CCNullSafety.newSet(new CCThread[]{thread}));
                notifySessionSnoozeChangedForThread(thread);
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the thread only when its wake time has already been reset to exactly zero; any other
     * value leaves the set untouched and returns false. When it is removed, the modseq is bumped
     * and the inbox headers are updated if an inbox exists.
     */
    private boolean attemptToRemoveThread(CCThread thread) {
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
        boolean removed = thread.wakeTime() == 0.0f ? snoozedThreads.remove(thread) : false;

        if (removed) {
            thread.incrementWakeModseq();
            CCFolder folder = session.inbox();
            if (folder != null) {
                folder.updateThreadHeaders(CCNullSafety.newSet(new CCThread[]{thread}));
            }
            notifySessionSnoozeChangedForThread(thread);
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            return true;
        }
        return false;
    }

    /**
     * The unsynchronized read serves the common case, and the second check inside the lock stops
     * two threads that both saw null from each building a manager.
     */
    private static CanaryCoreSnoozeManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreSnoozeManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreSnoozeManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Current time in seconds, as given by the TimeConverter.
     *
     * @return  (double) epoch in seconds.
     */
    public static double kCurrTime() {
        return TimeConverter.getInstance().dateToSeconds(new Date());
    }

    public static CanaryCoreSnoozeManager kSnooze() {
        return getInstance();
    }

    /**
     * Each PREF_TIME_ helper builds a preference key by appending a fixed suffix to the caller's
     * prefix; for example, prefix "sn" gives "sn_date" here.
     */
    public static String PREF_TIME_DATE(String prefix) {
        return prefix + "_date";
    }

    public static String PREF_TIME_EVENING(String prefix) {
        return prefix + "_evening";
    }

    public static String PREF_TIME_NEXT_MONTH(String prefix) {
        return prefix + "_next_month";
    }

    public static String PREF_TIME_NEXT_WEEK(String prefix) {
        return prefix + "_next_week";
    }

    public static String PREF_TIME_SOMEDAY(String prefix) {
        return prefix + "_someday";
    }

    public static String PREF_TIME_TODAY(String prefix) {
        return prefix + "_today";
    }

    public static String PREF_TIME_TOMORROW(String prefix) {
        return prefix + "_tomorrow";
    }

    public static String PREF_TIME_WEEKEND(String prefix) {
        return prefix + "_weekend";
    }

    /**
     * Current system time, in seconds.
     *
     * @return  (double) epoch in seconds.
     */
    public static double kSystemTime() {
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * Builds empty stores and registers this manager as the Firebase delegate for the "snooze"
     * container, with the registration passed to Executor.executeOnMainThread rather than done
     * inline.
     */
    public CanaryCoreSnoozeManager() {
        super();
        CCLog.d(TAG, "CanaryCoreSnoozeManager: ");
        snoozedThreads = new UniqueSortedArray<>();
        // Orders threads by ascending wake time; for example, threads with wake times 100, 50 and
        // 200 are held as 50, 100, 200, so the first future entry is the next one due.
        snoozedThreads.setComparator((thread, t1) -> Double.valueOf(thread.wakeTime()).compareTo(t1.wakeTime()));
        snoozedMids = new ConcurrentHashMap<>();

        snoozeNotifyFutureMap = new ConcurrentHashMap<>();

        Executor.executeOnMainThread(() -> CanaryCoreFirebaseManager.kFirebase().registerDelegate(CanaryCoreSnoozeManager.this, "snooze"));
    }

    /**
     * Refreshes the mail list only when the active folder covers the thread's inbox or its Snoozed
     * folder, so changes to other accounts do not redraw the current view.
     */
    private void notifySessionSnoozeChangedForThread(CCThread thread) {
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
        CanaryCoreActiveManager.kCore().withActiveFolder((cur) -> {
            if (cur.encompassesOutline(session.inbox()) || cur.encompassesOutline(session.snoozed())) {
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }
        });
    }

    /**
     * Runs when a scheduled wake-up fires. For each thread whose wasAsleep flag is true but whose
     * wake time is no longer ahead, it bumps the wake modseq and pushes the thread to both the
     * inbox and the Snoozed folder. Threads stay in snoozedThreads, and the mail list is always
     * refreshed at the end.
     */
    private void queueSnoozeRefresh() {
        // Walks a copy, so changes made to snoozedThreads during the walk do not disturb the loop.
        for (CCThread thread : snoozedThreads.mutableCopy()) {
            boolean wasAwake = thread.wasAsleep;
            // The wake time is truncated to whole seconds before the comparison; for example, a
            // wake time of 1000.9 with now at 1000.5 compares 1000 > 1000.5, which is false, so
            // the thread counts as due.
            boolean nowAwake = Double.valueOf(thread.wakeTime()).longValue() > kCurrTime();
            if (wasAwake != nowAwake && !nowAwake) {
                thread.setWakeModseq(thread.wakeModseq()+1);
                // The woken thread goes back to its inbox and leaves Snoozed.
                CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
                if (session != null && session.inbox() != null) {
                    session.inbox().updateThreadHeaders(CCNullSafety.newSet(new CCThread[]{thread}));
                    session.snoozed().updateThreadHeaders(CCNullSafety.newSet(new CCThread[]{thread}));
                }
            }
        }
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    /**
     * Applies one account's server snooze records. Each record's md5 is mapped to a mid and then
     * to a cached thread; records with no mid, a negative or NaN timestamp, or no cached thread
     * are skipped. Matching threads take the server wake time and join the sorted set, and mids
     * that were listed before but are absent now get wake time zero. The session's sync flag is
     * then cleared, validate reschedules wake-ups, and the active folder is refreshed if any wake
     * time changed.
     */
    private void synchronizeHelperForObjects(ArrayList<CCSnooze> objects, CCSession session) {
        HashSet<CCThread> threads = new HashSet<>();
        Set<String> mids = new HashSet<>();
        double currTime = kCurrTime();
        UniqueArray<CCThread> refresh = new UniqueArray<>();
        // Starts as a copy of the previous snoozed mids. Each mid seen in this batch is removed,
        // leaving only the mids to clear.
        Set<String> rmMids = new HashSet<>(snoozedMidsForSession(session));

        boolean refreshInbox = false;

        for (CCSnooze snooze : objects) {
            String mid = CanaryCoreRelationsManager.kRelations().hashForMd5(snooze.md5Hash);
            double ts = snooze.getTS();
            // Writing !(ts >= 0) rejects NaN as well as negative values; a plain ts < 0 test would
            // let NaN through.
            if (mid == null || !(ts >= 0)) {
                continue;
            }
            CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
            if (thread == null) {
                continue;
            }
            // This runs before setWakeTime, so only threads whose time actually changed trigger
            // the folder refresh at the end.
            if (thread.wakeTime() != ts) {
                refresh.add(thread);
            }
            thread.setWakeTime(ts);
            // Records whether the wake time was still ahead at sync time; queueSnoozeRefresh later
            // looks for threads where this is true but the time has passed.
            thread.wasAsleep = ts > currTime;
            thread.setWakeModseq(thread.wakeModseq()+1);
            threads.add(thread);
            snoozedThreads.put(thread);
            mids.add(mid);

            refreshInbox = thread.wasAsleep;
            rmMids.remove(mid);
        }

        if (session.snoozed() != null) {
            session.snoozed().updateThreadHeaders(threads);
        }
        // Replaces the account's mid set rather than merging into it, so the next sync's rmMids is
        // measured against exactly this batch.
        snoozedMids.put(session.username(), mids);

        // Threads the server no longer lists are reset to wake time zero and marked awake; a mid
        // with no cached thread is skipped.
        for (String mid : rmMids) {
            CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
            if (thread == null) {
                continue;
            }
            thread.setWakeTime(0.0f);
            thread.wasAsleep = false;
            thread.setWakeModseq(thread.wakeModseq()+1);
            refresh.add(thread);
        }

        // Cleared only after the batch is applied, so firebaseDidModifyContainer and
        // synchronizeServerSnoozeSession ignore further requests for this account while it runs.
        session.isSynchronizingSnoozed = false;

        if (refreshInbox) {
            if (session.inbox() != null) {
                session.inbox().refresh();
            }
        }

        validate();

        if (refresh.size() > 0) {
            CanaryCoreActiveManager.kCore().withActiveFolder((cur) -> {
                if (cur.type() == 1 || cur.type() == -6) {
                    cur.refresh();
                    CanaryCoreViewManager.kViews().refreshMailSelectionView();
                }
            });
        }
    }

    /**
     * Synchronize server-side settings with local storage.
     */
    private void synchronizeSnoozeInformationWithServer() {
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            synchronizeServerSnoozeSession(session);
        }
    }

    /**
     * Collects the threads whose wake time is already past, reading a copy so the live set is not
     * touched.
     */
    private ArrayList<CCThread> threadsToValidate() {
        ArrayList<CCThread> threads = new ArrayList<>();
        Date now = new Date();
        double nowF = TimeConverter.getInstance().dateToSeconds(now);
        for (CCThread thread : snoozedThreads.mutableCopy()) {
            if(thread.wakeTime() < nowF) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * A null date yields a Calendar for the current moment instead of failing. Otherwise the
     * calendar is pinned to the default time zone before the date is applied, so its hour and
     * minute fields read as local time.
     */
    public Calendar calendarFromDate(Date date) {
        if(date == null) {
            return Calendar.getInstance();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(date);
        return cal;
    }

    /**
     * Copies through a fresh default-zone Calendar; because a Date is an absolute instant, the
     * result equals cal.getTime() whatever zone cal used.
     */
    public Date dateFromCalendar(Calendar cal) {
        Calendar result = Calendar.getInstance();
        result.setTimeZone(TimeZone.getDefault());
        result.setTime(cal.getTime());
        Date date = result.getTime();
        return date;
    }

    @Override
    public void firebaseDidLogin() {
        // A new login triggers a full fetch for every enabled account.
        synchronize();
    }

    @Override
    public void firebaseDidModifyContainer(String cn, String username, Map data) {
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
        if (session == null || session.isSynchronizingSnoozed) {
            return;
        }

        if (data != null) {
            // Fast way to synchronize
            ArrayList<CCSnooze> objects = new ArrayList<CCSnooze>();
            for (Object e : data.keySet()) {
                try {
                    String md5 = (String) e;
                    Object rawTime = data.get(e);
                    double ts = Double.valueOf(rawTime.toString());
                    objects.add(CCSnooze.objectWithSession(username, md5, ts));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Set before applying the batch, so callbacks that arrive meanwhile are ignored;
            // synchronizeHelperForObjects clears it.
            session.isSynchronizingSnoozed = true;
            synchronizeHelperForObjects(objects, session);
        } else {
            // Slow way to synchronize
            synchronizeServerSnoozeSession(session);
        }
    }

    /**
     * Maps a SnoozeOption tag to its preference key for the given prefix. SNOOZE_WAKE and unknown
     * tags return null, and a null tag throws NullPointerException from the string switch.
     */
    public String getPreference(String requestedOption, String prefix) {

        switch (requestedOption) {
            case SnoozeOption.SNOOZE_DATE :
                return PREF_TIME_DATE(prefix);
            case SnoozeOption.SNOOZE_WEEK :
                return PREF_TIME_NEXT_WEEK(prefix);
            case SnoozeOption.SNOOZE_WEEKEND :
                return PREF_TIME_WEEKEND(prefix);
            case SnoozeOption.SNOOZE_TOMORROW :
                return PREF_TIME_TOMORROW(prefix);
            case SnoozeOption.SNOOZE_SOMEDAY :
                return PREF_TIME_SOMEDAY(prefix);
            case SnoozeOption.SNOOZE_MONTH :
                return PREF_TIME_NEXT_MONTH(prefix);
            case SnoozeOption.SNOOZE_TODAY :
                return PREF_TIME_TODAY(prefix);
            case SnoozeOption.SNOOZE_EVENING :
                return PREF_TIME_EVENING(prefix);
            default :
                break;

        }
        return null;
    }

    /**
     * Covers the same tags as getPreference but returns the localized menu title instead;
     * SNOOZE_WAKE and unknown tags give null.
     */
    public String getSnoozeTitle(String selectedOption) {
        switch (selectedOption) {
            case SnoozeOption.SNOOZE_DATE:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Pick_Date));
            case SnoozeOption.SNOOZE_WEEK:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Next_Week));
            case SnoozeOption.SNOOZE_WEEKEND:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.This_Weekend));
            case SnoozeOption.SNOOZE_TOMORROW:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tomorrow));
            case SnoozeOption.SNOOZE_SOMEDAY:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Someday));
            case SnoozeOption.SNOOZE_MONTH:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Next_Month));
            case SnoozeOption.SNOOZE_TODAY:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Later_Today));
            case SnoozeOption.SNOOZE_EVENING:
                return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.This_Evening));
            default:
                break;
        }
        return null;
    }

    /**
     * Only a wake time strictly later than now counts as asleep, so a zero wake time or one equal
     * to the current time counts as awake.
     */
    public boolean isThreadAsleep(CCThread thread) {
        double wakeTime = thread.wakeTime();
        if(wakeTime > TimeConverter.getInstance().dateToSeconds(new Date())) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes each replaced thread's wake time locally, without touching the server or the snoozed
     * set. It then tries to add the replacement, which succeeds only if the replacement's own wake
     * time is still ahead and it has a mid in the inbox.
     */
    public void replaceThreads(ArrayList<CCThread> replaced, CCThread replacement) {
        for (CCThread thread : replaced) {
            thread.setWakeTime(0);
        }
        attemptToAddThread(replacement);
    }

    public boolean snoozeThread(CCThread thread, double wakeTime) {
        return snoozeThread(thread, wakeTime, null);
    }

    /**
     * Rejects a null thread or one without a valid header. The md5 keys to update are those of the
     * thread's mids that the last sync listed as snoozed, plus that of the first valid header's
     * mid. A future wake time registers that time for each key and adds the thread; any other
     * value registers zero and removes it. The active folder then revalidates the thread and runs
     * the callback, and the Snoozed folder refreshes. Returns true once the thread is accepted,
     * even if adding or removing changed nothing.
     */
    public boolean snoozeThread(CCThread thread, double wakeTime, CCSnoozeCompletionBlock block ) {

        if (thread == null || thread.firstValidHeaderOfType() == null) {
            return false;
        }

        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSnooze);
        CCHeader header = thread.firstValidHeaderOfType();
        // An account that has not synced yet gives an empty set here, so only the header's md5 is
        // updated.
        Set<String> mids = snoozedMids.get(thread.session);
        if (mids == null) {
            mids = new HashSet<>();
        }

        Set<String> md5s = new HashSet<>();

        for (String mid : thread.iterableMids()) {
            if (mids.contains(mid)) {
                md5s.add(CanaryCoreRelationsManager.kRelations().md5ForHash(mid));
            }
        }
        md5s.add(CanaryCoreRelationsManager.kRelations().md5ForHash(header.mid));

        // For example, with now at 1000, a wake time of 1600 snoozes the thread for ten minutes,
        // while 0 or 900 wakes it.
        if (wakeTime > kCurrTime()) {
            for (String md5 : md5s) {
                CanaryCoreFirebaseManager.kFirebase().registerSnoozeTime(wakeTime, md5, header.session);
            }
            thread.setWakeTime(wakeTime);
            thread.setWakeModseq(thread.wakeModseq()+1);
            // Set here so that queueSnoozeRefresh treats the thread as waking once this time
            // passes.
            thread.wasAsleep = true;

            attemptToAddThread(thread);
        } else {
            for (String md5 : md5s) {
                CanaryCoreFirebaseManager.kFirebase().registerSnoozeTime(0.0f, md5, header.session);
            }
            // The given value is stored even when it is past and nonzero; attemptToRemoveThread
            // removes the thread only when that value is exactly zero.
            thread.setWakeTime(wakeTime);
            thread.setWakeModseq(thread.wakeModseq()+1);
            thread.wasAsleep = false;
            attemptToRemoveThread(thread);
        }

        CanaryCoreActiveManager.kCore().withActiveFolder((cur) -> {
            cur.revalidateThread(thread, () -> {
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
                // The caller's callback runs only after the active folder has revalidated the
                // thread and both views have been refreshed.
                if (block != null) {
                    block.call();
                }
            });
        });

        CanaryCoreFirebaseManager.kFirebase().registerSnoozeTime(wakeTime, CanaryCoreRelationsManager.kRelations().md5ForHash(header.mid), header.session);

        CCFolder snoozed = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session).snoozed();
        if (snoozed != null) {
            snoozed.refresh();
        }
        return true;
    }

    /**
     * Returns the stored set itself, or a fresh empty set when the account has none;
     * synchronizeHelperForObjects copies the result before editing it.
     */
    public Set<String> snoozedMidsForSession(CCSession session) {
        if (snoozedMids.containsKey(session.username())) {
            return snoozedMids.get(session.username());
        }
        return new HashSet<>();
    }

    public void synchronize() {
        synchronizeSnoozeInformationWithServer();
    }

    /**
     * The per-session flag turns this into a no-op while a fetch or apply is under way for the
     * account; synchronizeHelperForObjects clears the flag once the fetched objects are applied.
     */
    public void synchronizeServerSnoozeSession(CCSession session) {
        if (session.isSynchronizingSnoozed) {
            return;
        }
        session.isSynchronizingSnoozed = true;

        CanaryCoreFirebaseManager.kFirebase().fetchSnoozeObjectsForSession(session.username(), (objects) -> {
            synchronizeHelperForObjects(objects, session);
        });
    }

    /**
     * Schedules the next wake-up for the earliest snoozed thread still ahead; sorted order makes
     * the first match the soonest. On Windows, all earlier tasks are cancelled and one task runs
     * queueSnoozeRefresh and then sends that thread's notification when it comes due. Elsewhere,
     * the earlier refresh task is cancelled, a new one is scheduled, and the notifier receives the
     * thread and the delay in seconds straight away.
     */
    public void validate() {


        // On windows use a timed event to refresh and send the "notification"
        if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
            for (ScheduledFuture future : snoozeNotifyFutureMap.values()) {
                if (future != null && !future.isDone()) {
                    future.cancel(true);
                }
            }

            snoozeNotifyFutureMap.clear();

            for (CCThread thread : snoozedThreads.mutableCopy()) {
                if (thread.wakeTime() <= kCurrTime()) {
                    continue;
                }
                // The delay is truncated to whole seconds; for example, a wake time of 1000.0 with
                // now at 940.7 gives 59.3, so the task is scheduled in 59 seconds.
                long interval = Double.valueOf(thread.wakeTime()-kCurrTime()).longValue();
                if (snoozeNotifyFutureMap.containsKey(thread.tid)) {
                    ScheduledFuture future = snoozeNotifyFutureMap.get(thread.tid);
                    if(future != null && !future.isDone()) {
                        future.cancel(true);
                    }
                    snoozeNotifyFutureMap.remove(thread.tid);
                }
                ScheduledFuture future = DelayedExecutor.getInstance().executeDelayed(() -> {
                    queueSnoozeRefresh();
                    CCNotificationsManager.kNotifier().sendNotificationForSnooze(thread.tid, 1l);
                }, interval, TimeUnit.SECONDS);
                snoozeNotifyFutureMap.put(thread.tid, future);
                // Only the soonest thread gets a task; later threads are scheduled only when
                // validate runs again.
                break;
            }
        } else {

            // cancel(true) also interrupts the task if it is already running.
            if (snoozeRefreshFuture != null && !snoozeRefreshFuture.isDone()) {
                snoozeRefreshFuture.cancel(true);
            }

            for (CCThread thread : snoozedThreads.mutableCopy()) {
                if (thread.wakeTime() > kCurrTime()) {
                    long interval = Double.valueOf(thread.wakeTime()-kCurrTime()).longValue();
                    ScheduledFuture future = DelayedExecutor.getInstance().executeDelayed(this::queueSnoozeRefresh, interval, TimeUnit.SECONDS);
                    snoozeRefreshFuture = future;
                    CCNotificationsManager.kNotifier().sendNotificationForSnooze(thread.tid, interval);
                    break;
                }
            }
        }


    }

    /**
     * Only a thread with a positive wake time is woken, by snoozing it to zero; that registers
     * zero on the server and drops the thread from the snoozed set.
     */
    public void wakeThread(CCThread thread) {
        if (thread != null && thread.wakeTime() > 0.0f) {
            snoozeThread(thread, 0.0f);
        }
    }

    /**
     * Computes a wake date in the default time zone from a SnoozeOption tag and the preferences
     * stored under the given prefix. Stored hour counts or Date values override the built-in
     * defaults, and an unknown tag or SNOOZE_WAKE yields the current moment.
     */
    public Date wakeTimeForSnoozeTag(String requestedOption, String prefix) {
        // Represents wake time calendar
        Calendar time = Calendar.getInstance();
        time.setTimeZone(TimeZone.getDefault());

        // Temp calendar for comparisons and etc
        Calendar temp;

        temp = Calendar.getInstance();

        if (requestedOption.equals(SnoozeOption.SNOOZE_TODAY)) {

            // If they haven't customized this, use three hours
            int hours = CanaryCorePreferencesManager.kPreferences().intForKey(PREF_TIME_TODAY(prefix));

            // An unset preference reads as 0 and falls back to three hours; for example, 14:20:35
            // with no preference gives 17:20:00. A lenient Calendar rolls an hour past 23 into the
            // next day.
            if (hours == 0) {
                hours = 3;
            }

            time.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) + hours);
            time.set(Calendar.SECOND, 0);

        } else if (requestedOption.equals(SnoozeOption.SNOOZE_EVENING)) {

            Calendar customEvening;
            Date rawEvening = (Date) CanaryCorePreferencesManager.kPreferences().objectForKey(PREF_TIME_EVENING(prefix));

            // If they set a preference here, get the date as a calendar
            if (rawEvening != null) {
                customEvening = kSnooze().calendarFromDate(rawEvening);
            } else {
                // If no custom evening date, set default time to 5pm
                customEvening = Calendar.getInstance();
                customEvening.set(Calendar.HOUR_OF_DAY, 17);
                customEvening.set(Calendar.MINUTE, 0);
                customEvening.set(Calendar.SECOND, 0);
            }

            // Only the hour, minute and second are copied, so the date stays today; for example,
            // the 17:00 default requested at 10:30 gives 17:00:00 today.
            time.set(Calendar.HOUR_OF_DAY, customEvening.get(Calendar.HOUR_OF_DAY));
            time.set(Calendar.MINUTE, customEvening.get(Calendar.MINUTE));
            time.set(Calendar.SECOND, customEvening.get(Calendar.SECOND));

        } else if (requestedOption.equals(SnoozeOption.SNOOZE_TOMORROW)) {

            temp.add(Calendar.DAY_OF_MONTH, 1); // tomorrow
            time.setTime(temp.getTime()); // Set the time to tomorrow

            // Now set the time to whatever H:m:s they specified
            Calendar customTomorrow;
            Date rawTomorrow = (Date) CanaryCorePreferencesManager.kPreferences().objectForKey(PREF_TIME_TOMORROW(prefix));

            // If they set a preference here, get the date as a calendar
            if (rawTomorrow != null) {
                customTomorrow = kSnooze().calendarFromDate(rawTomorrow);
            } else {
                // If no custom tomorrow date, set default time to 9am
                customTomorrow = Calendar.getInstance();
                customTomorrow.set(Calendar.HOUR_OF_DAY, 9);
                customTomorrow.set(Calendar.MINUTE, 0);
            }

            // Don't need to set the date for tomorrow since time will already be set to the correct day
            customTomorrow.set(Calendar.SECOND, 0); // Save some sec!
            // For example, with no preference, a request at 22:15 on the 4th gives 09:00:00 on the
            // 5th.
            time.set(Calendar.HOUR_OF_DAY, customTomorrow.get(Calendar.HOUR_OF_DAY));
            time.set(Calendar.MINUTE, customTomorrow.get(Calendar.MINUTE));
            time.set(Calendar.SECOND, customTomorrow.get(Calendar.SECOND));

        } else if (requestedOption.equals(SnoozeOption.SNOOZE_WEEKEND)) {

            // The day defaults to Calendar.SATURDAY; a nonzero weekday preference replaces it and
            // is used directly as a Calendar DAY_OF_WEEK value.
            int dayOfWeek = Calendar.SATURDAY;
            Date rawWeekendOverride;
            Calendar weekendOverrideCal = null;

            // Determine day of week based on pref
            if (CanaryCorePreferencesManager.kPreferences().intForKey(PREF_TIME_WEEKEND(prefix)+ CanaryCorePreferencesManager.SN_WEEKDAY) != 0) {
                // There is an override for the day -- assign accordingly
                dayOfWeek = CanaryCorePreferencesManager.kPreferences().intForKey(PREF_TIME_WEEKEND(prefix)+CanaryCorePreferencesManager.SN_WEEKDAY);
            }

            // Get the raw date representing the wake time && translate to Cal
            rawWeekendOverride = (Date) CanaryCorePreferencesManager.kPreferences().objectForKey(PREF_TIME_WEEKEND(prefix));
            if (rawWeekendOverride != null) {
                weekendOverrideCal = kSnooze().calendarFromDate(rawWeekendOverride);
            }

            // Now determine wake date to end, set the time/date
            if (weekendOverrideCal != null &&
                    time.get(Calendar.DAY_OF_WEEK) == dayOfWeek &&
                    ((time.get(Calendar.HOUR_OF_DAY) > weekendOverrideCal.get(Calendar.HOUR_OF_DAY)) ||
                            (time.get(Calendar.HOUR_OF_DAY) == weekendOverrideCal.get(Calendar.HOUR_OF_DAY) &&
                                    time.get(Calendar.MINUTE) > weekendOverrideCal.get(Calendar.MINUTE)) ) ) {
                // Add a week
                temp.set(Calendar.DAY_OF_WEEK, 7);
                // temp's DAY_OF_WEEK is forced to 7 and read back, so this adds exactly seven days
                // to time.
                time.add(Calendar.DAY_OF_WEEK, temp.get(Calendar.DAY_OF_WEEK));
            } else {
                time.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            }

            // Determine the starting hour
            if (weekendOverrideCal != null) {
                time.set(Calendar.HOUR_OF_DAY, weekendOverrideCal.get(Calendar.HOUR_OF_DAY));
                time.set(Calendar.MINUTE, weekendOverrideCal.get(Calendar.MINUTE));
                time.set(Calendar.SECOND, weekendOverrideCal.get(Calendar.SECOND));
            } else {
                // - set the hour to 9:00:00
                time.set(Calendar.HOUR_OF_DAY, 9);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.SECOND, 0);
            }

        } else if (requestedOption.equals(SnoozeOption.SNOOZE_WEEK)) {

            int dayOfWeek = Calendar.MONDAY;
            Date rawNextWeek;
            Calendar nextWeek = null;

            if (CanaryCorePreferencesManager.kPreferences().intForKey(PREF_TIME_NEXT_WEEK(prefix)+ CanaryCorePreferencesManager.SN_WEEKDAY) != 0) {
                // There is an override for the day
                dayOfWeek = CanaryCorePreferencesManager.kPreferences().intForKey(PREF_TIME_NEXT_WEEK(prefix)+CanaryCorePreferencesManager.SN_WEEKDAY);
            }

            // If today is the target weekday, the wake day is seven days ahead. Otherwise the day
            // is set within the current week and then moved seven days on; for example, with a
            // Sunday-first week, Wednesday the 10th becomes Monday the 8th and then Monday the
            // 15th.
            if (time.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
                // Add a week
                temp.set(Calendar.DAY_OF_WEEK, 7);
                // As in the weekend case, this adds seven days.
                time.add(Calendar.DAY_OF_WEEK, temp.get(Calendar.DAY_OF_WEEK));
            } else {
                time.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                // move on to next week
                time.add(Calendar.DAY_OF_YEAR, 7);
            }
            time.set(Calendar.HOUR_OF_DAY, 9);

            // Determine any overrides for next week
            rawNextWeek = (Date) CanaryCorePreferencesManager.kPreferences().objectForKey(PREF_TIME_NEXT_WEEK(prefix));
            if (rawNextWeek != null) {
                nextWeek = kSnooze().calendarFromDate(rawNextWeek);
            }

            if (nextWeek != null) {
                time.set(Calendar.HOUR_OF_DAY, nextWeek.get(Calendar.HOUR_OF_DAY));
                time.set(Calendar.MINUTE, nextWeek.get(Calendar.MINUTE));
                time.set(Calendar.SECOND, nextWeek.get(Calendar.SECOND));
            } else {
                // - set the hour to 9:00:00
                time.set(Calendar.HOUR_OF_DAY, 9);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.SECOND, 0);
            }

        } else if (requestedOption.equals(SnoozeOption.SNOOZE_MONTH)) {

            Date rawNextMonth;

            // Move to next month
            time.add(Calendar.MONTH, 1);

            // First day of the month
            time.set(Calendar.DAY_OF_MONTH, 1);

            // Determine any overrides for next month
            rawNextMonth = (Date) CanaryCorePreferencesManager.kPreferences().objectForKey(PREF_TIME_NEXT_MONTH(prefix));
            // A stored next-month date replaces the computed first of next month entirely, keeping
            // its own year, month and day; in either case the time is then forced to 09:00:00.
            if(rawNextMonth != null) {
                time = kSnooze().calendarFromDate(rawNextMonth);
            }

            time.set(Calendar.HOUR_OF_DAY, 9);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);

        } else if (requestedOption.equals(SnoozeOption.SNOOZE_SOMEDAY)) {

            // Day 1 is set before the two months are added, so month lengths never matter; for
            // example, 31 January becomes 1 March at 09:00:00.
            time.set(Calendar.DAY_OF_MONTH, 1);
            time.add(Calendar.MONTH, 2);
            time.set(Calendar.HOUR_OF_DAY, 9);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);

        } else if (requestedOption.equals(SnoozeOption.SNOOZE_DATE)) {

            // set the date to 60 days out
            time.add(Calendar.DAY_OF_MONTH, 60);

        } else {
            time = Calendar.getInstance();
        }

        return time.getTime();
    }

}
