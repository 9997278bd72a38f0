/*
 * Builds and maintains the flat folder-list rows: generateNodes assembles a tree of CCOutlineNode
 * entries for mailboxes, accounts, categories, favorites and a closing More group, then flattens
 * it in pre-order, keeping only the children of expanded nodes. Refreshes run as tasks on a serial
 * queue and hand the flat list to the CCFolderListUpdateBlock set through setUpdateBlock, which is
 * also where getCurrentList reads it back. Drag support checks and applies reorders by flat-list
 * position, saves the new session or folder order and regenerates the list. Refresh requests made
 * while one is running or a drag is active are remembered in a flag and replayed by
 * refreshIfNeeded.
 */
package io.dallelin.android.models;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import async.SerialExecutor;

import classes.CCOutlineNode;
import classes.CCSessionNodeGenerator;

import io.dallelin.android.R;
import io.dallelin.android.models.blocks.CCFolderListUpdateBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCContact;
import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCFolderObject;
import objects.CCNullSafety;
import objects.CCSession;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCPurchaseManager;
import shared.CCResourceManager;

public class FolderListViewModel extends ViewModel {
    private static String TAG = "[Folder List]";

    /**
     * Receives each generated list; while it is null, refresh still builds nodes but drops them.
     */
    private CCFolderListUpdateBlock updateBlock;
    /**
     * True while a queued refresh is generating nodes; shouldRefresh defers new requests while it
     * is set.
     */
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);
    /**
     * Set when a refresh was skipped; refreshIfNeeded clears it and runs one refresh, so several
     * skipped requests produce a single rerun.
     */
    private AtomicBoolean needsRefresh = new AtomicBoolean(false);
    /**
     * Set from outside during a drag so refreshes do not replace the list mid-gesture; skipped
     * refreshes wait for refreshIfNeeded.
     */
    public AtomicBoolean isDragging = new AtomicBoolean(false);
    private SerialExecutor queue = new SerialExecutor("io.canary.folders");

    public FolderListViewModel() {
        // No update block can be set yet, so this result is delivered only if setUpdateBlock is
        // called before the queued task runs.
        refresh(false);

        // Observers
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.navigationNeedsRefresh, (o, arg) -> {
            refresh(false);
        });

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationFeatureDidComplete, (o, arg) -> {
            refresh(false);
        });

        // refresh(true) first submits an empty list so every visible row is rebound, not only the
        // rows that changed.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.folderListReloadVisibleRows, (o, arg) -> {
            refresh(true);
        });

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.notificationFavoritesUpdated, (o, arg) -> {
            refresh(true);
        });
    }

    /**
     * Appends an expandable Categories group with five fixed label children; generateNodes calls
     * it only when some enabled account is Gmail.
     */
    private void addCategories(ArrayList<CCOutlineNode> nodes) {
        CCOutlineNode categoriesNode = CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Categories));
        categoriesNode.isGroup = true;
        categoriesNode.ensureDefaultIsExpanded();
        categoriesNode.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Personal)));
        categoriesNode.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Social)));
        categoriesNode.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Updates)));
        categoriesNode.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Forums)));
        categoriesNode.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Promotions)));
        nodes.add(categoriesNode);
    }

    /**
     * Gate used by refresh both before and after queueing; a false result also records the request
     * in needsRefresh so it is not lost.
     */
    private boolean shouldRefresh() {
        if (isRefreshing.get() || isDragging.get()) {
            needsRefresh.set(true);
            Log.d(TAG, "Ignoring");
            return false;
        }
        return true;
    }

    /**
     * Both indexes are positions in the current flat list; an out-of-range position gives a null
     * node and rejects the drag. Every accepted case requires the two rows to share a section.
     */
    public boolean canDragItem(int source, int target) {
        CCOutlineNode sourceNode = CCNullSafety.getList(getCurrentList(), source);
        CCOutlineNode targetNode = CCNullSafety.getList(getCurrentList(), target);
        if (sourceNode == null || targetNode == null) { return false; }

        // Folder to folder nodes
        if (sourceNode.el instanceof CCFolder && targetNode.el instanceof CCFolder && sourceNode.section == targetNode.section) {
            CCFolder sourceFolder = (CCFolder) sourceNode.el;
            CCFolder targetFolder = (CCFolder) targetNode.el;
            // Folders must also belong to the same session; nullSafeEquals lets two null sessions
            // match.
            return CCNullSafety.nullSafeEquals(sourceFolder.session(), targetFolder.session());
        }

        // Folder group to folder group nodes
        if (sourceNode.el instanceof CCFolderGroup && targetNode.el instanceof CCFolderGroup && sourceNode.section == targetNode.section) {
            return true;
        }

        // Folder to more node
        if (sourceNode.el instanceof CCFolderObject && targetNode.isMore() && sourceNode.section == targetNode.section) {
            // Hovering a folder over a collapsed More row expands it and resubmits the list while
            // rejecting this step; once it is expanded the drop is allowed.
            if (!targetNode.isExpanded()) {
                targetNode.setIsExpanded(true);
                ArrayList<CCOutlineNode> nodes = generateNodes();
                updateBlock.submitList(nodes);
                return false;
            } else {
                return true;
            }
        }

        // Contacts
        if (sourceNode.el instanceof CCContact && targetNode.el instanceof CCContact && sourceNode.section == targetNode.section) {
            return true;
        }

        // Sessions
        if (sourceNode.el instanceof CCSession && targetNode.el instanceof CCSession && sourceNode.section == targetNode.section) {
            return true;
        }

        return false;
    }

    /**
     * Appends node and, when it is collapsed, all of its descendants; children of an expanded node
     * are left out because they are already separate rows in the flat list.
     */
    public void expand(CCOutlineNode node, ArrayList<CCOutlineNode> results) {
        results.add(node);
        if (!node.isExpanded() && node.childNodes().size() > 0) {
            for (CCOutlineNode childNode : node.childNodes()) {
                expand(childNode, results);
            }
        }
    }

    /**
     * Pre-order walk that sets each node's level to its depth below the top-level entry (0) and
     * descends only into expanded nodes, so children of collapsed nodes never become rows.
     */
    public void generateLinearHelper(CCOutlineNode node, int level, ArrayList results) {
        if (node != null) {
            node.level = level;
            results.add(node);
        }

        if (node.isExpanded()) {
            for (CCOutlineNode childNode : node.childNodes()) {
                generateLinearHelper(childNode, level + 1, results);
            }
        }
    }

    /**
     * Rebuilds the whole tree on every call from accounts, preferences, contacts, purchase and
     * feature state, then flattens it; callers submit the returned list.
     */
    public ArrayList<CCOutlineNode> generateNodes() {
        ArrayList<CCSession> sessions = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
        ArrayList<CCOutlineNode> nodes = new ArrayList<>();

        CCOutlineNode mailboxesNode = CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Mailboxes));
        nodes.add(mailboxesNode);

        // Shared inbox
        if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SUPPORT_CTA_BTN)) {
            nodes.add(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Shared_Inbox)));
        }

        // section numbers the account-bound groups so drag checks keep moves inside one group;
        // top-level nodes not assigned here keep CCOutlineNode's default.
        int section = 0;
        boolean categories = false;
        // Stops at the first Gmail session, so categories is true when any enabled session is
        // Gmail.
        for (CCSession session : sessions) {
            if (session.isGmail()) { categories = true; }
            if (categories) { break; }
        }

        // All Inboxes + All Accounts
        if (sessions.size() > 1) {
            CCOutlineNode allInboxesNode = CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.All_Inboxes));
            allInboxesNode.level = 0;
            allInboxesNode.setIsExpanded(true);
            nodes.add(allInboxesNode);
            for (CCSession session : sessions) {
                CCOutlineNode node = CCOutlineNode.nodeForObject(session);
                node.level = 0;
                allInboxesNode.addChild(node);
            }

            CCOutlineNode allAccountsNode = CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.All_Accounts));
            allAccountsNode.isGroup = true;
            allAccountsNode.section = 0;
            allAccountsNode.ensureDefaultIsExpanded();
            allAccountsNode.addChildren(CCSessionNodeGenerator.nodesForUnified());
            nodes.add(allAccountsNode);

            // Categories (show categories if any account is gmail)
            if (categories) {
                addCategories(nodes);
            }

            section += 1;
        }

        // Each session becomes its own group whose element is the session and whose section is the
        // running counter.
        for (CCSession session : sessions) {
            CCOutlineNode node = new CCOutlineNode();
            node.el = session;
            node.section = section;
            node.isGroup = true;
            node.ensureDefaultIsExpanded();
            node.addChildren(CCSessionNodeGenerator.nodesForSession(session, true));
            nodes.add(node);

            section += 1;
        }

        // Categories
        if (sessions.size() == 1 && categories) {
            addCategories(nodes);
        }

        // Favorites
        {
            CCOutlineNode node = CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Favorites));
            node.isGroup = true;
            node.ensureDefaultIsExpanded();
            node.section = section;

            // Pinned contacts become children in the order returned, followed by an Add entry
            // built as a CCContact so it is handled as a contact row.
            ArrayList<CCContact> contacts = CanaryCoreContactManager.kContacts().pinnedContacts();

            for (CCContact c : contacts) {
                CCOutlineNode n = CCOutlineNode.nodeForObject(c);
                node.addChild(n);
            }

            node.addChild(CCOutlineNode.nodeForObject(new CCContact(CCLocalizationManager.STR(R.string.Add), "toContactsFragment")));
            nodes.add(node);
        }

        // More
        {
            CCOutlineNode node = CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.More));
            node.isGroup = true;
            node.ensureDefaultIsExpanded();

            node.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Preferences)));
            // The pro entry appears only when shouldShowGetPro is true; its label is Upgrade_Now
            // for existing purchasers and Get_Pro otherwise, resolved to a resource id.
            if (CCPurchaseManager.kPurchase().shouldShowGetPro()) {
                Integer proResId = (Integer) CCResourceManager.kResources().getIdForSTR(CCPurchaseManager.kPurchase().hasPurchased() ? LocalStrings.Upgrade_Now : LocalStrings.Get_Pro);
                node.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(proResId)));
            }
            node.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Love_Canary)));
            node.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Help)));
            node.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.Privacy_Policy)));

            // App_Progress is listed only while featureProgress is below 1.
            if (CanaryCoreFeatureManager.kFeatures().featureProgress() < 1) {
                node.addChild(CCOutlineNode.nodeForObject(CCLocalizationManager.STR(R.string.App_Progress)));
            }

            nodes.add(node);
        }

        // Each top-level node is flattened at level 0; the positions passed to canDragItem and
        // moveItem index into this list.
        ArrayList<CCOutlineNode> linearHelper = new ArrayList<>();
        for (CCOutlineNode n : nodes) {
            generateLinearHelper(n, 0, linearHelper);
        }
        return linearHelper;
    }

    public List<CCOutlineNode> getCurrentList() {
        return updateBlock.getList();
    }

    /**
     * from and to are flat-list positions; equal positions do nothing.
     */
    public void moveItem(int from, int to) {
        if (from == to) { return; }

        List<CCOutlineNode> currentList = getCurrentList();

        CCOutlineNode sourceNode = CCNullSafety.getList(currentList, from);
        CCOutlineNode targetNode = CCNullSafety.getList(currentList, to);

        if (sourceNode == null || targetNode == null) { return; }

        // Account rearrangement
        if (sourceNode.el instanceof CCSession && targetNode.el instanceof CCSession && sourceNode.section == targetNode.section) {
            CCSession sourceSession = (CCSession) sourceNode.el;
            CCSession targetSession = (CCSession) targetNode.el;

            ArrayList<CCSession> enabledSessions = CanaryCoreAccountsManager.kAccounts().enabledAccounts();

            int originalPos = enabledSessions.indexOf(sourceSession);
            int finalPos = enabledSessions.indexOf(targetSession);

            enabledSessions.remove(originalPos);
            enabledSessions.add(originalPos, targetSession);

            enabledSessions.remove(finalPos);
            enabledSessions.add(finalPos, sourceSession);

            // Each session's zIndex becomes its new list position before the manager reorders and
            // persists, and both moved sessions are synced.
            for (int i = 0; i < enabledSessions.size(); i++) {
                CCSession session = enabledSessions.get(i);
                session.zIndex = i;
            }

            CanaryCoreAccountsManager.kAccounts().reorderAccounts();
            CanaryCoreAccountsManager.kAccounts().persistAccounts();
            CanaryCoreFirestoreManager.kFirestore().updatedItem(sourceSession);
            CanaryCoreFirestoreManager.kFirestore().updatedItem(targetSession);
            ArrayList<CCOutlineNode> nodes = generateNodes();
            updateBlock.submitList(nodes);
            return;
        }

        // Other moves reorder only the rows from the source's section, working on a copy so the
        // submitted list is untouched until it is regenerated.
        ArrayList<CCOutlineNode> sameSectionNodes = new ArrayList<>();
        for (CCOutlineNode n : currentList) {
            if (n.section == sourceNode.section) {
                sameSectionNodes.add(n);
            }
        }

        int f = -1;
        int t = -1;
        int index = 0;
        for (CCOutlineNode n : sameSectionNodes) {
            if (n.equals(sourceNode)) {
                f = index;
            } else if (n.equals(targetNode)) {
                t = index;
            }
            index += 1;
        }

        // Removing before inserting places the item after a target below it and before a target
        // above it: in [X, Y, Z, W], X onto Z gives [Y, Z, X, W], and W onto Y gives [X, W, Y, Z].
        sameSectionNodes.remove(f);
        sameSectionNodes.add(t, sourceNode);

        // Finds the first More row in the reordered section.
        int moreNodeIndex = -1;
        index = 0;
        for (CCOutlineNode n : sameSectionNodes) {
            if (n.isMore()) {
                moreNodeIndex = index;
                break;
            } else {
                index += 1;
            }
        }

        // Items placed above the "more" node become favorites
        if (moreNodeIndex >= 0) {
            if (t < moreNodeIndex) {
                sourceNode.setFavorited(true);
            } else {
                sourceNode.setFavorited(false);
            }
        }

        // Adds back the descendants of collapsed rows so they get z-indexes right after their
        // parents.
        ArrayList<CCOutlineNode> expandedNodes = new ArrayList<>();
        for (CCOutlineNode n : sameSectionNodes) {
            expand(n, expandedNodes);
        }

        // Only folders and folder groups take z-index values, numbered 0, 1, 2 in the new order;
        // other rows are skipped without leaving a gap.
        int zIndex = 0;
        for (CCOutlineNode n : expandedNodes) {
            if (n.el instanceof CCFolder) {
                CCFolder folder = (CCFolder) n.el;
                folder.setZIndex(zIndex);
                zIndex += 1;
            } else if (n.el instanceof CCFolderGroup) {
                CCFolderGroup group = (CCFolderGroup) n.el;
                group.setZIndex(zIndex);
                zIndex += 1;
            }
        }

        // The list is rebuilt from the updated model rather than from sameSectionNodes.
        ArrayList<CCOutlineNode> nodes = generateNodes();
        updateBlock.submitList(nodes);
    }

    /**
     * isFirstRun decides whether an empty list is submitted before the new one.
     */
    public void refresh(boolean isFirstRun) {
        if (!shouldRefresh()) { return; }

        queue.executeAsync(() -> {
            // Checked again inside the task because a drag may start, or another refresh may
            // begin, between queueing and running.
            if (!shouldRefresh()) { return; }

            isRefreshing.set(true);
            Log.d(TAG, "Refreshing");
            ArrayList<CCOutlineNode> nodes = generateNodes();

            if (updateBlock != null) {
                // Clear the list first so all rows are rebound
                if (isFirstRun) {
                    updateBlock.submitList(CCNullSafety.newList(new CCOutlineNode[0]));
                }

                updateBlock.submitList(nodes);
            }
            // isRefreshing must be cleared before refreshIfNeeded, or the replayed refresh would
            // fail shouldRefresh and only set the flag again.
            isRefreshing.set(false);
            refreshIfNeeded();
        });
    }

    /**
     * Public, so a refresh skipped while isDragging was set can be replayed after dragging stops;
     * only one refresh runs however many were skipped.
     */
    public void refreshIfNeeded() {
        if (needsRefresh.get()) {
            needsRefresh.set(false);
            CCLog.d(TAG, "Running queued");

            refresh(false);
        }
    }

    /**
     * Queues the work on the same executor as the refresh tasks.
     */
    public void runOnRefreshQueue(Runnable runnable) {
        queue.executeAsync(runnable);
    }

    public void setUpdateBlock(CCFolderListUpdateBlock block) {
        updateBlock = block;
    }
}
