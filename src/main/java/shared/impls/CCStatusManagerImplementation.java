/*
 * Picks the one line shown in a status view and keeps it fresh, driven by a frame timer that
 * triggers a refresh about once per accumulated unit of time. Each refresh first advances the
 * queues under the instance lock: timed undo-style permissions, queued status items and permission
 * requests. It then builds the line on a serial executor. The line is chosen from, in order, the
 * active permission, the first queued status item, offline state, the move manager's moving,
 * succeeded or failed operations, and finally account and active-folder sync state. Failures are
 * sorted into MailError kinds, which pick the alert text and the buttons the user is offered.
 */
package shared.impls;

import async.DelayedExecutor;
import async.Executor;
import async.SerialExecutor;

import classes.CCFolderFilter;
import classes.CCSharedInbox;
import classes.CCSharedInboxRoute;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.MessagingException;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreDrawingManager;
import managers.blocks.CompletionBlock;
import managers.offline.CCOperation;
import managers.offline.CanaryCoreMoveManager;
import managers.offline.move.CCMoveOperation;
import managers.offline.move.CCRemoveOperation;
import managers.offline.move.CCSetLabelOperation;
import managers.pgp.objects.CCAlertAction;
import managers.render.CCUpdateDelegate;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCFolderObject;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCStatusItem;
import objects.CCStatusLoader;
import objects.CCStatusPermission;
import objects.CCStatusPermissionRequest;
import objects.CCStatusRequest;
import objects.blocks.CCStatusItemBlock;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCConnectivity;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCNetworkError;
import shared.CCResourceManager;

/**
 * The constructor registers this object as a timer update delegate, so update(dt) is called
 * repeatedly from then on. The permission, request and status lists are guarded by the instance
 * monitor, which the synchronized methods and the synchronized blocks in updateText share.
 */
public abstract class CCStatusManagerImplementation implements CCUpdateDelegate {

    /**
     * Failure kinds returned by determineError; titleAndSubtitleForError and the failed-operation
     * dialog choose their text and buttons from these values.
     */
    public enum MailError {
        NONE,
        GMAIL_TOO_MANY_SIMULTANEOUS_CONNECTIONS,
        CONNECTION_ERROR,
        CONNECTION_TIMEOUT,
        AUTHENTICATION_FAILED
    }

    /**
     * Runs each updateText body one task at a time, so two refreshes never build the status line
     * concurrently.
     */
    private SerialExecutor executor;

    /**
     * Registering with the timer here is what starts the periodic update/updateNow cycle for this
     * instance.
     */
    public CCStatusManagerImplementation(){
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
        this.permissions = new ArrayList<CCStatusPermission>();
        this.requests = new ArrayList<CCStatusPermissionRequest>();
        this.statuses = new ArrayList<CCStatusItem>();
        this.executor = new SerialExecutor("canary.core.status");
    }

    /**
     * Time accumulated by update(dt) since the last refresh; reset to 0 each time it passes 1.
     */
    private double accumDt = 0;

    /**
     * Receives queued permission requests in updateRequests, one per refresh, only when
     * canRequestPermission() allows it.
     */
    public CCStatusRequest requester;
    /**
     * FIFO of timed permissions waiting to become the active one; showNextIfNeeded moves the head
     * into permission.
     */
    protected ArrayList<CCStatusPermission> permissions;
    protected ArrayList<CCStatusPermissionRequest> requests;
    /**
     * The permission currently shown with an Undo button; null when none is active.
     */
    protected CCStatusPermission permission;
    public CCStatusViewImplementation statusView;
    /**
     * FIFO of status items; only the first is displayed, and items whose progress reaches 1.0 are
     * pruned on the next showNextIfNeeded.
     */
    protected ArrayList<CCStatusItem> statuses;
    public CCStatusLoader loading;
    protected String snackbarTitle;

    /**
     * When true and a filter predicate is active, tempStatusForActiveFolder shows a "filtered by"
     * line instead of sync status.
     */
    protected AtomicBoolean showFilterStatus = new AtomicBoolean(false);

    /**
     * Walks the cause chain and returns true on a SocketTimeoutException or on a message
     * containing "timed out" or "timeout" at any level. Example: a MessagingException with no
     * cause whose next exception says "Read timed out" matches on the second pass.
     */
    private static boolean isTimeout(Exception e){
        Throwable t = e;

        // Walk the cause chain (and MessagingException's next exception), at most 12 levels deep
        for (int i = 0; t != null && i < 12; i++){
            if(t instanceof SocketTimeoutException){
                return true;
            }

            String m = t.getMessage();

            // The message is lowercased before matching, so "Connection Timed Out" also counts as
            // a timeout.
            if(m != null && m.length() > 0){
                m = m.toLowerCase();

                if(m.contains("timed out") || m.contains("timeout")){
                    return true;
                }
            }

            Throwable cause = t.getCause();

            // MessagingException chains via getNextException, so that link is followed only when
            // there is no ordinary cause.
            if(cause == null && t instanceof MessagingException){
                cause = ((MessagingException) t).getNextException();
            }

            // An exception listing itself as its own cause would loop forever, so that case ends
            // the walk.
            t = cause != t ? cause : null;
        }

        return false;
    }

    /**
     * Falls back to a generic phrase when the session or its IMAP hostname is missing or empty, so
     * the subtitle sentence still reads correctly.
     */
    private static String serverNameForSession(CCSession session){
        if(session != null && session.imapHostname != null && !session.imapHostname.isEmpty()){
            return session.imapHostname;
        }

        return "your mail server";
    }

    /**
     * Any exception from the VPN check is swallowed and yields an empty string. This lets error
     * text always be built. The leading space lets the result be appended straight after the
     * previous sentence.
     */
    private static String vpnAdviceIfDetected(){
        try{
            if(CCConnectivity.kConnectivity().isVPNConnected()){
                return " A VPN is active, which can interfere with mail connections; try disabling it if this keeps happening.";
            }
        }
        catch(Exception ex){ }

        return "";
    }

    /**
     * Returns a two-element list: index 0 is the title and index 1 the subtitle, which the failure
     * dialog reads by position. error must be non-null, because a switch on a null enum throws
     * NullPointerException. NONE falls into the default timeout text, and a null session is
     * tolerated by every branch.
     */
    public static ArrayList<String> titleAndSubtitleForError(MailError error, CCSession session){
        ArrayList<String> array = new ArrayList<String>();

        String title = "";
        String subtitle = "";

        switch(error){
            case CONNECTION_ERROR:
                // For Yahoo sessions a connection error gets the generic timeout wording instead
                // of the server-name and VPN text.
                if(session != null && session.isYahoo()){
                    title = "Server Timeout";
                    subtitle = "It looks like the server has timed out while processing your request. This may be due to high traffic or connectivity issues. Please try again after some time.";
                }
                else{
                    title = "Connection Interrupted";
                    subtitle = "The connection to " + serverNameForSession(session) + " dropped before this change could be applied. We'll retry automatically once the connection recovers." + vpnAdviceIfDetected();
                }
                break;
            case CONNECTION_TIMEOUT:
                title = "Couldn't Reach the Server";
                subtitle = "We couldn't reach " + serverNameForSession(session) + " in time, so this change hasn't been applied yet. We'll finish it automatically once the connection recovers." + vpnAdviceIfDetected();
                break;
            case AUTHENTICATION_FAILED:
                title = "Account Credentials Expired";
                subtitle = "Your account credentials have expired. Please login to your account again to refresh your credentials.";
                break;
            case GMAIL_TOO_MANY_SIMULTANEOUS_CONNECTIONS:
                title = "Connection Limit Exceeded";
                subtitle = "Gmail has reported too many active connections to your account, which is causing the failure to move your messages.";
                break;
            default:
                title = "Server Timeout";
                subtitle = "It looks like the server has timed out while processing your request. This may be due to high traffic or connectivity issues. Please try again after some time.";
                break;
        }

        array.add(title);
        array.add(subtitle);

        return array;
    }

    /**
     * A CCFolder is fetching while its downloaded count is below its target, for example 40 of 100
     * gives true. Any other non-null CCFolderObject is cast to CCFolderGroup and uses the group's
     * totals.
     */
    public boolean isFetchingMessagesForFolder(CCFolderObject folder){
        if(folder == null){
            return false;
        }

        if(folder instanceof CCFolder){
            CCFolder f = (CCFolder) folder;
            return f.messagesDownloaded < f.messagesToDownload;
        }
        else{
            CCFolderGroup g = (CCFolderGroup) folder;
            return g.messagesDownloaded() < g.messagesToDownload();
        }
    }

    /**
     * Null gives false. Otherwise it uses the same CCFolder/CCFolderGroup dispatch as
     * isFetchingMessagesForFolder.
     */
    public boolean isFolderRegisteredForServerSync(CCFolderObject folder){
        if(folder == null){
            return false;
        }

        if(folder instanceof CCFolder){
            return ((CCFolder) folder).isRegisteredForServerSync;
        }
        else{
            return ((CCFolderGroup) folder).isRegisteredForServerSync();
        }
    }

    /**
     * For a single folder the flag is an atomic boolean, read with get(); groups compute it
     * through a method.
     */
    public boolean isFolderRegisteredForStatusSync(CCFolderObject folder){
        if(folder == null){
            return false;
        }

        if(folder instanceof CCFolder){
            return ((CCFolder) folder).isRegisteredForStatusSync.get();
        }
        else{
            return ((CCFolderGroup) folder).isRegisteredForStatusSync();
        }
    }

    /**
     * True only while the folder is both registered for server sync and still short of its
     * download target.
     */
    public boolean isActiveFolderDownloading(CCFolderObject folder){
        if(!isFolderRegisteredForServerSync(folder)){
            return false;
        }

        return isFetchingMessagesForFolder(folder);
    }

    /**
     * An active shared-inbox route with a parent inbox decides the answer by itself, and the
     * active folder is not consulted.
     */
    public boolean isActiveFolderFetching(){
        CCSharedInboxRoute activeRoute = CanaryCoreActiveManager.kCore().activeSharedInboxRoute();

        if(activeRoute != null){
            CCSharedInbox activeInbox = activeRoute.parentInbox();

            if(activeInbox != null){
                return activeInbox.isRefreshing();
            }
        }

        // The lambda cannot assign a local boolean, so the result is written into an
        // AtomicBoolean; if withActiveFolder never calls back, the answer stays false.
        AtomicBoolean activeFolderIsLoading = new AtomicBoolean(false);

        CanaryCoreActiveManager.kCore().withActiveFolder(folder -> {
            activeFolderIsLoading.set(isFolderRegisteredForStatusSync(folder) || isActiveFolderDownloading(folder));
        });

        return activeFolderIsLoading.get();
    }

    /**
     * Returning null means no encryption item; updateText then hides the view if nothing else
     * applies.
     */
    public CCStatusItem encryptionStatusForAccount(){
        return null;
    }

    public CCStatusItem offlineStatusForAccount(){
        throw new RuntimeException("Stub!!");
    }

    /**
     * Returning null leaves whatever temp or passive folder status updateText already picked in
     * place.
     */
    public CCStatusItem reconnectStatusForAccount(){
        return null;
    }

    /**
     * Resolves the active and all queued permissions with true, the perform-the-action path, and
     * empties the queue. Each completion block is cleared after its call, so no block can fire
     * twice.
     */
    public synchronized void appWillEnterBackground(){
        if(permission != null){
            if(permission.completionBlock != null) {
                permission.completionBlock.call(true);
            }
            permission.completionBlock = null;
            permission = null;
        }

        for(CCStatusPermission perm : permissions){
            if(perm.completionBlock != null) {
                perm.completionBlock.call(true);
            }
            perm.completionBlock = null;
        }

        permissions.clear();
    }

    /**
     * This is the Undo path: the active permission's block gets false and is cleared, so the
     * expiry path in showNextIfNeeded can no longer resolve it with true.
     */
    public synchronized void cancelActivePermission(){
        if(permission != null){
            if(permission.completionBlock != null) {
                permission.completionBlock.call(false);
            }
            permission.completionBlock = null;
            permission = null;
        }
    }

    /**
     * Uses the same dispatch as the other folder helpers, but without their null check.
     */
    public String lastUpdated(CCFolderObject folder){
        if(folder instanceof CCFolder){
            return ((CCFolder) folder).lastUpdated();
        }

        return ((CCFolderGroup) folder).lastUpdated();
    }

    /**
     * The checks run in order: a permanent error, then a connection-limit message, then a timeout
     * anywhere in the chain, else a generic connection error. Example: a bare
     * SocketTimeoutException that is not permanent gives CONNECTION_TIMEOUT, and a null exception
     * gives NONE.
     */
    public MailError determineError(Exception e){
        if(e == null){
            return MailError.NONE;
        }
        if(CCNetworkError.isPermanent(e))
            return MailError.AUTHENTICATION_FAILED;

        // Both phrasings are plain case-sensitive substring matches on the top-level message only,
        // unlike the timeout check, which walks causes.
        if(e.getMessage() != null && (e.getMessage().contains("Too many simultaneous connections") || e.getMessage().contains("Maximum number of connections"))){
            return MailError.GMAIL_TOO_MANY_SIMULTANEOUS_CONNECTIONS;
        }

        if(isTimeout(e)){
            return MailError.CONNECTION_TIMEOUT;
        }

        return MailError.CONNECTION_ERROR;
    }

    /**
     * The fetching state is computed on the calling thread; only the start and stop of the
     * animation are posted to the main thread. Nothing happens while loading is null.
     */
    private void updateLoadingAnimation() {
        if(!(this.loading == null)){
            boolean isFetching = this.isActiveFolderFetching();
            Executor.executeOnMainThread(() -> {
                if(isFetching){
                    this.loading.startAnimation();
                }
                else{
                    this.loading.stopAnimation();
                }
            });
        }
    }

    protected void openUri(String uri){
        throw new RuntimeException("Stub!!");
    }

    protected void showLoginPaneForSession(CCSession session){
        throw new RuntimeException("Stub!!");
    }

    /**
     * Queues a timed permission; it becomes active only when showNextIfNeeded reaches it in FIFO
     * order.
     */
    public synchronized void requestPermission(String title, double duration, CompletionBlock completionBlock){
        CCStatusPermission permission = new CCStatusPermission(title, duration, completionBlock);
        permissions.add(permission);
    }

    /**
     * Requests go to their own queue and are handed to requester one at a time by updateRequests.
     */
    public synchronized void requestPermission(String title, String message, CompletionBlock completionBlock){
        CCStatusPermissionRequest req = new CCStatusPermissionRequest();
        req.title = title;
        req.message = message;
        req.completionBlock = completionBlock;
        requests.add(req);
    }

    /**
     * First, an active permission whose progress has reached 1.0 is resolved with true. Next, if
     * another is queued, any still-running active permission is preempted and also resolved with
     * true, so a newer permission commits the older one. The queue head then becomes active, timed
     * from the current system time.
     */
    public synchronized void showNextIfNeeded(){
        if(permission != null && permission.getProgress() >= 1.0){
            if(permission.completionBlock != null){
                permission.completionBlock.call(true); //Default path is to perform the action!
            }
            permission.completionBlock = null;
            permission = null;
        }

        if(permissions.size() > 0){
            if(permission != null){
                if (permission.completionBlock != null) {
                    this.permission.completionBlock.call(true); //Default path is to perform the action!
                }

                permission.completionBlock = null;
                permission = null;
            }

            permission = permissions.get(0);
            permission.startTime = CanaryCoreSnoozeManager.kSystemTime();
            permissions.remove(0);
        }

        // Iterating a copy lets finished items be removed from the real list without a
        // ConcurrentModificationException.
        ArrayList<CCStatusItem> statuses = (ArrayList<CCStatusItem>) this.statuses.clone();

        for(CCStatusItem item : statuses){
            if(item.progress >= 1.0){
                this.statuses.remove(item);
            }
        }
    }

    /**
     * Each showStatus variant appends to statuses and returns the item as the caller's handle.
     * Setting its progress to 1.0 later removes it at the next refresh. Until then it is shown
     * only once the items ahead of it are gone.
     */
    public synchronized CCStatusItem showStatus(String title){
        CCStatusItem item = new CCStatusItem();
        item.title = title;
        item.indeterminate = true;

        this.statuses.add(item);

        return item;
    }

    public synchronized CCStatusItem showStatus(String title, boolean indeterminate){
        CCStatusItem item = new CCStatusItem();
        item.title = title;
        item.indeterminate = indeterminate;

        this.statuses.add(item);

        return item;
    }

    public synchronized CCStatusItem showStatus(String title, DrawableNames icon){
        CCStatusItem item = new CCStatusItem();
        item.title = title;
        item.indeterminate = true;
        item.icon = icon;

        this.statuses.add(item);

        return item;
    }

    /**
     * The button label defaults to the localized Abort string; the next overload lets the caller
     * supply it.
     */
    public synchronized CCStatusItem showStatus(String title, CCStatusItemBlock actionBlock){
        CCStatusItem item = new CCStatusItem();
        item.title = title;
        item.cancelTitle = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Abort));
        item.indeterminate = true;
        item.actionBlock = actionBlock;

        this.statuses.add(item);

        return item;
    }

    public synchronized CCStatusItem showStatus(String title, String cancelTitle, CCStatusItemBlock actionBlock){
        CCStatusItem item = new CCStatusItem();
        item.title = title;
        item.cancelTitle = cancelTitle;
        item.indeterminate = true;
        item.actionBlock = actionBlock;

        this.statuses.add(item);

        return item;
    }

    /**
     * Chooses a transient line in priority order. First a refreshing shared inbox, then that
     * inbox's cached last-updated text. Then, for the active folder: an active filter, status
     * sync, an ongoing server fetch, and last-updated text. Items built from last-updated text are
     * marked passive, so updateText may replace them with a reconnect item. Returns null when
     * nothing applies.
     */
    public CCStatusItem tempStatusForActiveFolder(){
        CCSharedInboxRoute activeRoute = CanaryCoreActiveManager.kCore().activeSharedInboxRoute();

        String autoRefreshTitle = null;

        if(activeRoute != null){
            CCSharedInbox activeInbox = activeRoute.parentInbox();

            if(activeInbox != null && activeInbox.isRefreshing()){
                CCStatusItem item = new CCStatusItem();
                item.title = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Checking_for_new_email));
                item.indeterminate = true;

                return item;
            }

            //If we're here, we should check for a cached last updated as well..

            autoRefreshTitle = activeInbox != null ? activeInbox.lastUpdated() : null;

            // When the inbox has no last-updated text, the code falls through to the active-folder
            // checks below.
            if(autoRefreshTitle != null){
                CCStatusItem item = new CCStatusItem();
                item.title = autoRefreshTitle;
                item.indeterminate = true;
                item.passive = true;

                return item;
            }
        }

        // The lambda cannot assign a local, so the chosen item is carried out through an
        // AtomicReference; it stays null if withActiveFolder never calls back.
        AtomicReference<CCStatusItem> status = new AtomicReference<>();

        CanaryCoreActiveManager.kCore().withActiveFolder(folder -> {
            String title = CCFolderFilter.activePredicateString();

            if(this.showFilterStatus.get() && title != null){
                CCStatusItem item = new CCStatusItem();
                item.title = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Filtered_By)) + title;
                item.cancelTitle = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Done));
                // The Done button turns off every active filter, regardless of the flag passed to
                // the block.
                item.actionBlock = (finished) -> CCFolderFilter.disableFilters();
                item.indeterminate = true;

                status.set(item);
            }
            else if(isFolderRegisteredForStatusSync(folder)){
                CCStatusItem item = new CCStatusItem();
                item.title = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Checking_for_new_email));
                item.indeterminate = true;

                status.set(item);
            }
            else if(isFolderRegisteredForServerSync(folder) && isFetchingMessagesForFolder(folder)){
                CCStatusItem item = new CCStatusItem();
                item.title = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Checking_for_new_email));
                item.indeterminate = true;

                status.set(item);
            }
            else{
                //nothing happening ...
                String lastUpdated = this.lastUpdated(folder);

                if(lastUpdated != null){
                    CCStatusItem item = new CCStatusItem();
                    item.title = lastUpdated;
                    item.indeterminate = true;
                    item.passive = true;

                    status.set(item);
                }
            }
        });

        return status.get();
    }

    @Override
    public void update(double dt){
        this.accumDt += dt;

        if(this.accumDt > 1){
            this.accumDt = 0;

            Executor.executeOnMainThread(() -> {
                this.updateNow();
            });
        }
    }

    /**
     * showNextIfNeeded runs first so updateText sees the current permission and an already-pruned
     * status list.
     */
    public void updateNow(){
        this.showNextIfNeeded();
        this.updateText();
        this.updateRequests();
    }

    /**
     * At most one request is handed over per refresh. When there is no requester, or it cannot
     * accept one, the request stays queued for a later tick.
     */
    public synchronized void updateRequests(){
        if(requests.size() > 0 && requester != null && requester.canRequestPermission()){
            CCStatusPermissionRequest request = requests.get(0);
            requests.remove(0);

            if(requester != null){
                requester.requestPermission(request.title, request.message, request.completionBlock);
            }
        }
    }

    /**
     * Determinate items without an icon show progress. Otherwise a non-empty cancel title gives a
     * button, then an icon gives an icon line, else the title is shown with the action block.
     * Example: an indeterminate item with cancelTitle "Abort" takes the button branch even if it
     * also has an icon.
     */
    public void updateForItem(CCStatusItem item){
        if(statusView != null){
            if(!item.indeterminate && item.icon == null){
                statusView.show(item.title, item.progress);
            }
            else if(!(item.cancelTitle == null) && item.cancelTitle.length() > 0){
                statusView.show(item.title, item.cancelTitle, item.actionBlock, 0);
            }
            else if(!(item.icon == null)){
                statusView.show(item.title, item.icon);
            }
            else{
                statusView.show(item.title, item.actionBlock);
            }
        }
    }

    public void updateSnackBar(){
        throw new RuntimeException("Stub!!");
    }

    public void updateText(){
        // The whole body runs on the serial executor, so calls to updateText return at once and
        // their effects are applied later, one task at a time.
        executor.executeAsync(() -> {
            this.updateSnackBar();
            this.updateLoadingAnimation();

            String permissionTitle;
            double permissionStartTime;
            Exception exception = null;
            // The active permission is copied under the lock, so the rest of the task can run
            // without holding the monitor.
            synchronized (this){
                if(permission != null){
                    permissionTitle = permission.title;
                    permissionStartTime = permission.startTime;
                    permission.getProgress();
                }
                else{
                    permissionTitle = null;
                    permissionStartTime = 0;
                }
            }

            if(permissionTitle != null && permissionTitle.length() > 0){
                if(statusView != null){
                    // Tapping Undo routes through cancelActivePermission, which calls the
                    // permission's completion with false.
                    statusView.show(permissionTitle, "Undo", (c) -> {
                        if(c) {
                            cancelActivePermission();
                        }
                    }, permission.duration, permissionStartTime);
                }
            }
            else{
                CCStatusItem item = null;

                synchronized (this) {
                    // Only the head of the queue is shown; later items wait until earlier ones are
                    // pruned.
                    item = statuses.size() > 0 ? statuses.get(0) : null;
                }

                if (!(item == null) && !(item.title == null) && item.title.length() > 0) {
                    this.updateForItem(item);
                }
                else if (!CCConnectivity.kConnectivity().isConnected) {
                    if (statusView != null) {
                        statusView.show(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Offline)), CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Connect)), (c) -> {
                            if (c) {
                                CCConnectivity.kConnectivity();
                            }
                        }, 0);
                    }
                }
                else if(CanaryCoreMoveManager.kMover().moving.size() <= 0 && CanaryCoreMoveManager.kMover().succeed.size() <= 0 && CanaryCoreMoveManager.kMover().failed.size() <= 0){
                    // An offline item wins outright. Otherwise the folder's temp status is used,
                    // and a null or passive one gives way to a reconnect item when one exists. The
                    // encryption item is tried last, and the view is hidden if none has a title.
                    CCStatusItem offlineItem = offlineStatusForAccount();

                    if(offlineItem == null){
                        item = tempStatusForActiveFolder();

                        if(item == null || item.passive){
                            CCStatusItem reconnectItem = reconnectStatusForAccount();

                            if(reconnectItem != null){
                                item = reconnectItem;
                            }
                        }
                    }
                    else{
                        item = offlineItem;
                    }

                    if(item == null){
                        item = encryptionStatusForAccount();
                    }

                    if (!(item == null) && !(item.title == null) && item.title.length() > 0) {
                        updateForItem(item);
                    }
                    else if (statusView != null) {
                        statusView.hide();
                    }
                }
                else if(CanaryCoreMoveManager.kMover().moving.size() > 0){
                    CCOperation op = CanaryCoreMoveManager.kMover().moving.get(0);

                    // The target's type is preferred; targetType is the fallback when the
                    // operation has no target.
                    int type = op.target != null ? op.target.type : op.targetType;

                    String action = null;

                    // 6: trash, 7: archive
                    if(type == 6 || op instanceof CCRemoveOperation){
                        action = "Deleting...";
                    }
                    else if(type == 7){
                        action = "Archiving...";
                    }
                    else{
                        action = "Moving...";
                    }

                    if (statusView != null) {
                        statusView.show(action, true);
                    }
                }
                else if(CanaryCoreMoveManager.kMover().succeed.size() > 0){
                    CCOperation op = CanaryCoreMoveManager.kMover().succeed.get(0);

                    int type = op.target != null ? op.target.type : op.targetType;

                    String action = null;

                    if(type == 6 || op instanceof CCRemoveOperation){
                        action = "Deleted";
                    }
                    else if(type == 7){
                        action = "Archived";
                    }
                    else{
                        action = "Moved";
                    }

                    if (statusView != null) {
                        statusView.show(action, DrawableNames.round_done_24);
                    }

                    // For each operation type, the first refresh that shows it sets
                    // isShowingInSnackbar and schedules its removal from the succeed list 3000 ms
                    // later, after which the next success can show. The flag stops every later
                    // tick from scheduling another removal while the same operation stays at the
                    // head.
                    if (op instanceof CCMoveOperation) {
                        CCMoveOperation op1 = (CCMoveOperation) op;

                        if(!op1.isShowingInSnackbar) {
                            op1.isShowingInSnackbar = true;

                            DelayedExecutor.getInstance().executeDelayed(() -> {
                                op1.isShowingInSnackbar = false;
                                CanaryCoreMoveManager.kMover().removeOpFromSucceed(op);
                            }, 3000, TimeUnit.MILLISECONDS);
                        }
                    }
                    else if (op instanceof CCRemoveOperation) {
                        CCRemoveOperation op1 = (CCRemoveOperation) op;

                        if(!op1.isShowingInSnackbar) {
                            op1.isShowingInSnackbar = true;

                            DelayedExecutor.getInstance().executeDelayed(() -> {
                                op1.isShowingInSnackbar = false;
                                CanaryCoreMoveManager.kMover().removeOpFromSucceed(op);
                            }, 3000, TimeUnit.MILLISECONDS);
                        }
                    }
                    else if (op instanceof CCSetLabelOperation) {
                        CCSetLabelOperation op1 = (CCSetLabelOperation) op;

                        if(!op1.isShowingInSnackbar) {
                            op1.isShowingInSnackbar = true;

                            DelayedExecutor.getInstance().executeDelayed(() -> {
                                op1.isShowingInSnackbar = false;
                                CanaryCoreMoveManager.kMover().removeOpFromSucceed(op);
                            }, 3000, TimeUnit.MILLISECONDS);
                        }
                    }
                }
                else{
                    // The failure is read from a per-type field: exception for moves, error for
                    // removes and label changes.
                    CCOperation op = CanaryCoreMoveManager.kMover().failed.get(0);

                    if (op instanceof CCMoveOperation) {
                        CCMoveOperation op1 = (CCMoveOperation) op;
                        exception = op1.exception;
                    }
                    else if (op instanceof CCRemoveOperation) {
                        CCRemoveOperation op1 = (CCRemoveOperation) op;
                        exception = op1.error;
                    }
                    else if (op instanceof CCSetLabelOperation) {
                        CCSetLabelOperation op1 = (CCSetLabelOperation) op;
                        exception = op1.error;
                    }

                    if (exception == null) {
                        // A failed operation with no recorded exception is dropped silently, and
                        // the return ends this task without touching the view.
                        CanaryCoreMoveManager.kMover().removeOpFromFailed(op);
                        return;
                    }

                    String action = null;

                    int type = op.target != null ? op.target.type : op.targetType;

                    if(type == 6 || op instanceof CCRemoveOperation){
                        action = "Delete Failed";
                    }
                    else if(type == 7){
                        action = "Archive Failed";
                    }
                    else{
                        action = "Move Failed";
                    }

                    // The log line records the action, the type number and the exception for
                    // diagnosis.
                    CCLog.d("[MoveError]", action + ": " + type + " error: " + exception.toString());

                    if (statusView != null) {
                        // exception is reassigned above, so it is not effectively final; copying
                        // it lets the lambda capture it.
                        Exception failure = exception;
                        statusView.show(action, "See Details", (c) -> {
                            // With no target the username is empty, and the account lookup then
                            // falls back to the active session.
                            String username = op.target != null ? op.target.session().username() : "";
                            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username) != null ? CanaryCoreAccountsManager.kAccounts().accountForUsername(username) : CanaryCoreActiveManager.kCore().activeSession;

                            ArrayList<CCAlertAction> buttons = CCNullSafety.newList();

                            MailError mailError = determineError(failure);
                            // Buttons depend on the error kind. Learn more appears for
                            // connection-limit errors, or for network errors on a non-Yahoo
                            // session. Login appears for authentication failures, and Try Again
                            // for every kind except those two; OK is always added. Example: a
                            // timeout on a non-Yahoo account gives Learn more, Try Again and OK.
                            // Each button removes the operation from the failed list first.
                            boolean isNetworkError = mailError == MailError.CONNECTION_ERROR || mailError == MailError.CONNECTION_TIMEOUT;

                            if(mailError == MailError.GMAIL_TOO_MANY_SIMULTANEOUS_CONNECTIONS || (isNetworkError && session != null && !session.isYahoo())){
                                buttons.add(new CCAlertAction("Learn more", () -> {
                                    CanaryCoreMoveManager.kMover().removeOpFromFailed(op);

                                    // The help page is chosen by the error kind: the
                                    // connection-limit page, otherwise the general connectivity
                                    // page.
                                    String uri = mailError == MailError.GMAIL_TOO_MANY_SIMULTANEOUS_CONNECTIONS ? "https://mailapp.example/help/too-many-simultaneous-connections-issue/" : "https://mailapp.example/help/troubleshooting-connectivity-issues/";

                                    // A failure to open the page is printed and swallowed, so the
                                    // button action does not throw.
                                    try{
                                        openUri(uri);
                                    }
                                    catch(Exception ex){
                                        ex.printStackTrace();
                                    }
                                }));
                            }

                            if(mailError == MailError.AUTHENTICATION_FAILED){
                                buttons.add(new CCAlertAction("Login", () -> {
                                    CanaryCoreMoveManager.kMover().removeOpFromFailed(op);
                                    showLoginPaneForSession(session);
                                }));
                            }

                            if(mailError != MailError.GMAIL_TOO_MANY_SIMULTANEOUS_CONNECTIONS && mailError != MailError.AUTHENTICATION_FAILED){
                                buttons.add(new CCAlertAction("Try Again", () -> {
                                    CanaryCoreMoveManager.kMover().removeOpFromFailed(op);
                                    // The operation is taken off the failed list before the retry,
                                    // so it is not shown as failed while it runs again.
                                    CanaryCoreMoveManager.kMover().retryMoveForOpFromUser(op);
                                }));
                            }

                            buttons.add(new CCAlertAction("OK", () -> {
                                CanaryCoreMoveManager.kMover().removeOpFromFailed(op);
                            }));

                            ArrayList<String> data = titleAndSubtitleForError(mailError, session);

                            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(data.get(0), data.get(1), buttons);
                        }, (c) -> {
                            CanaryCoreMoveManager.kMover().removeOpFromFailed(op);
                        });
                    }
                }
            }
        });
    }
}
