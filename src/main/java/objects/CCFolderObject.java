/*
 * Abstract base for mail folder views that defines what subclasses must provide. This covers
 * syncing at several depths, thread lookup by index, header lists, recent contacts, outline checks
 * and filter predicates. It also holds the state those implementations share. Each has-predicate
 * flag pairs with a Predicate field (focus, Gmail and the active list) that the abstract setters
 * fill. isActive and hasCompletedInitialSync are AtomicBooleans, so they can be read and changed
 * from several threads without a lock; the other fields are plain.
 */
package objects;

import classes.CCContactSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import managers.blocks.ThreadOrganizerCompletionBlock;

import resource.DrawableNames;

public abstract class CCFolderObject {
    public boolean mHasFinishedLocalSync;
    protected int modseq;
    public boolean hasPredicate;
    public boolean hasFocusPredicate;
    public Predicate focusPredicate;
    public boolean hasGmailPredicate;
    public Predicate gmailPredicate;
    public int gmailPredicateType;
    public CCSession mSession;
    /**
     * The list of predicates currently applied, set through setActivePredicate.
     */
    public List<Predicate> activePredicate;
    public boolean showInSlack;
    /**
     * Shared behind the abstract isActive and setIsActive, so subclasses decide how it is read and
     * changed.
     */
    protected AtomicBoolean isActive = new AtomicBoolean();

    protected AtomicBoolean hasCompletedInitialSync = new AtomicBoolean();

    protected int numUnreadEmails;

    public boolean isOutboxFolder;
    public boolean isSearchFolder;
    public boolean isSnoozeFolder;

    public DrawableNames displayImage;
    public String displayName;
    public CCFolder parent;

    public boolean favorited;

    public abstract void setActivePredicate(List<Predicate> predicate);

    public abstract void setFocusPredicate(Predicate p);

    public abstract void setGmailPredicate(Predicate p);

    public abstract void focusPredicateNeedsUpdate();

    public abstract boolean isOutline();

    public abstract boolean shouldDisplayDownloadingOverlay();

    public abstract boolean isSyncing();

    public abstract CCSession session();

    public abstract String uniqueKey();

    public abstract Set syncFolders();

    public abstract int modseq();

    public abstract String localizedDisplayName();

    public abstract boolean isActive();

    public abstract void setIsActive(boolean isActive);

    public abstract int numMessages();

    public abstract ArrayList headers();

    public abstract ArrayList sortedHeaders();

    public abstract CCThread messageAtIndex(int i);

    public abstract int indexForHeader(CCThread t);

    public abstract void updateInitialCounts();

    public abstract boolean containsThread(@Nonnull CCThread t);

    public abstract void updatedOrderedContacts(CCContactSearchResult searchResult, String searchString);

    public abstract Set recentTrackingMids(int limit);

    public abstract ArrayList recentContacts(int limit);

    /**
     * The recentContacts overloads differ only in the extra filter they take: an appended search
     * string, a guesses switch or an int of flags.
     */
    public abstract ArrayList recentContacts(int limit, String appendingString);

    public abstract ArrayList recentContacts(int limit, String appendingString, boolean includeGuesses);

    public abstract ArrayList recentContacts(int limit, String appendingString, int flags);

    public abstract void synchronizeQuickly();

    public abstract void synchronizeOnIdle();

    public abstract void synchronize();

    public abstract void synchronizeFully();

    public abstract void synchronizeLocally();

    public abstract void synchronizeServer();

    public abstract void registerRefreshCompletionBlock(ThreadOrganizerCompletionBlock completionBlock);

    public abstract void cleanupHeaders();

    public abstract boolean encompassesOutline(@Nonnull CCFolderObject outline);

    public abstract void evaluateFilterForThread(CCThread thread);

    public abstract void idleIfNeeded();

    public abstract void refresh();

    public abstract void revalidateThread(CCThread t, ThreadOrganizerCompletionBlock completionBlock);

    public abstract int type();

    public abstract int level();

}
