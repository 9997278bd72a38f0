/*
 * Gathers view refresh requests as bit flags and turns them into notifications at a limited rate.
 * Each request ORs a bit into viewsToReload under the object's lock and pokes the limiter. The
 * limiter's callback runs refreshViewsIfNeeded on the shared parallel executor, which takes and
 * clears the bits, then posts navigation or mail-list notifications. While the app is in the
 * background the bits are left pending, and resume pokes the limiter again so they are handled
 * later. Shared-inbox views registered in a thread-safe set receive show and hide calls directly.
 */
package shared.impls;

import async.ParallelExecutor;
import async.SerialExecutor;

import classes.CCLimiter;

import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUtilitiesManager;
import managers.pgp.blocks.CCPGPAddKeyCompletionBlock;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCThread;
import objects.CCThreadSafeSet;

import shared.blocks.CCSharedInboxViewProtocol;

/**
 * Manager that coordinates view refreshes
 */
public abstract class CCViewManagerImplementation {

    /**
     * Serial queue named "canary.core.views". Callers reach it through executor().
     */
    private SerialExecutor executor = new SerialExecutor("canary.core.views");
    public SerialExecutor executor() {
        return this.executor;
    }

    //Limits how often views are refreshed
    CCLimiter limiter = new CCLimiter( () ->
    {
        // The limiter's callback moves the refresh onto the shared parallel executor, so
        // refreshViewsIfNeeded does not run on the thread that called update.
        ParallelExecutor.sharedExecutor().executeAsync(() -> refreshViewsIfNeeded());
    }, .1);

    /**
     * Holds registered shared-inbox views for showSharedInbox and hideSharedInbox.
     */
    private CCThreadSafeSet sharedInboxViews = new CCThreadSafeSet();

    int didShowAccounts;
    //bit flags of the views that need a refresh
    int viewsToReload;

    /**
     * The OR happens under the same lock that refreshViewsIfNeeded uses to read and clear the
     * bits, so a bit set by another thread is not lost between the read and the reset.
     */
    private void refreshForFlag(int flag) {
        //Or flag and execute limiter
        synchronized (this) {
            viewsToReload |= flag;
        }
        // update is called outside the lock. Several requests in a row add their bits and share
        // one limited pass.
        limiter.update();
    }

    public void scrollToThread(CCThread thread) {
    }

    public void setActiveThread(CCThread thread) {
        throw new RuntimeException("Stub!!");
    }


    public void setActiveThread(CCThread thread, Object activity) {
        throw new RuntimeException("Stub!!");
    }

    public void setActiveThread(CCThread thread, CCHeader header) {
        throw new RuntimeException("Stub!!");
    }

    public void replaceActiveThread(CCThread thread) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * refresh is called on the folder object, and both view refreshes are requested, only when the
     * folder reports itself active.
     */
    public void refreshMailViewsForActiveFolder(CCFolder folder) {

        //Refresh the view if it is needed. If folder isn't active means nothing to be shown.
        if(folder.isActive()) {
            folder.refresh();
            refreshMailSelectionView();
            refreshMailDisplayView();
        }
    }


    public void refreshCompactSidebarState() {
        //Stub
    }

    public void refreshNavigationNow() {
        refreshNavigationNow(false);
    }

    public void refreshNavigationNow(boolean animate) {
        // The animate flag is sent as the notification's payload.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.navigationNeedsRefresh, animate);
    }

    public void updateBackgroundCounts() {
        //Stub
    }

    /**
     * The active check goes through the core manager here, not through folder.isActive as in
     * refreshMailViewsForActiveFolder.
     */
    public void noteNumberOfHeadersChangedForFolder(CCFolder folder) {
        //Refresh the view if it is needed. If folder isn't active means nothing to be shown.
        if(CanaryCoreActiveManager.kCore().isFolderActive(folder)) {
            refreshMailSelectionView();
        }
    }

    public void refreshFolderSelectionViewState()
    {
        // Sets bits 64 and 512, which is 576 in total. Either bit alone leads to a navigation
        // refresh, so the pair posts one navigationNeedsRefresh notification with animate false.
        refreshForFlag(64);
        refreshForFlag(512);
    }

    public void reloadMailSelectionView() {
        // Bit 16 and bit 8 lead to the same mailListNeedsRefresh notification in
        // refreshViewsIfNeeded.
        refreshForFlag(16);
    }

    public void refreshMailSelectionView() {
        refreshForFlag(8);
    }

    public void refreshMailDisplayView() {
        //Stub
    }

    public void refreshMailHeaderView() {
        //Stub
    }

    public void refreshFolderSelectionView() {
        refreshForFlag(64);
        refreshForFlag(512);
    }

    public void refreshMailVisibleRows() {
        refreshForFlag(2048);
    }

    /**
     * Unread counts changed (a flag or a move); the folder list shows them.
     */
    public void refreshBadgeCounts() {
        // Bit 512 alone is enough to post navigationNeedsRefresh.
        refreshForFlag(512);
    }

    public void reloadMailDisplayView() {
        //stub
    }

    public void refreshViewsIfNeeded() {

        // In the background the bits are not cleared. setFinishedUpdate still runs, and a later
        // resume or request processes the pending bits.
        if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
            limiter.setFinishedUpdate();
            return;
        }

        // Taken and cleared at once, so requests made during this pass start a new pass.
        int viewsToReload;
        synchronized (this) {
            viewsToReload = this.viewsToReload;
            this.viewsToReload = 0;
        }

        // For example, viewsToReload = 520, which is 512 + 8, posts a navigation refresh and then
        // a mail-list refresh.
        if ((viewsToReload & 64) > 0 || (viewsToReload & 512) > 0) {
            refreshNavigationNow();
        }

        if ((viewsToReload & 8) > 0 ||
                (viewsToReload & 16) > 0) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.mailListNeedsRefresh, null);
        }

        // Called on both the background return and the normal path, so the limiter is told the
        // pass ended whichever way the method exits.
        limiter.setFinishedUpdate();
    }

    public void reloadVisibleRows() {
        // Posts right away, bypassing the flag bits and the limiter.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.mailListReloadVisibleRows, null);
    }

    public void refreshVisibleRows() {
        //stub
    }

    public void reloadMailTableNow() {
        //stub
    }

    public void resume() {
        // Pokes the limiter without adding bits, so flags kept during the background are
        // processed.
        limiter.update();
    }

    public void showPGPGeneratePaneWithCompletion(CCPGPAddKeyCompletionBlock completionBlock) {
        throw new RuntimeException("Stub!!");
    }

    public void showPGPImportWithCompletion(CCPGPAddKeyCompletionBlock completionBlock) {
        throw new RuntimeException("Stub!!");
    }

    public void registerSharedInboxView(CCSharedInboxViewProtocol view) {
        sharedInboxViews.add(view);
    }
    public void showSharedInbox() {
        for(Object view : sharedInboxViews.iterableCopy()) {
            // The set is untyped, so each element is checked before the cast.
            if(view instanceof  CCSharedInboxViewProtocol) {
                ((CCSharedInboxViewProtocol)view).showSharedInbox();
            }
        }
    }

    public void hideSharedInbox() {
        for(Object view : sharedInboxViews.iterableCopy()) {
            if(view instanceof CCSharedInboxViewProtocol) {
                ((CCSharedInboxViewProtocol)view).hideSharedInbox();
            }
        }
    }

    public void setSearchComplexPredicates(ConcurrentHashMap predicates) {
    }
}
