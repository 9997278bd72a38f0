package classes;

import classes.enumerations.CCFolderFilterType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;

import objects.CCFolderObject;
import objects.CCSession;
import objects.CCThread;

import resource.LocalStrings;

import shared.CCLocalizationManager;

/**
 * The mail list filters. General filters (unread, starred, with attachments) are ANDed into the
 * active folder's active predicate; at most one Gmail category filter is its Gmail predicate. The
 * predicates are shared instances, so a folder's lists tell which filters are on.
 */
public class CCFolderFilter {

    /**
     * A thread that passes while unread is remembered in readThreadsUsingFilter, so reading it
     * does not drop it from the filtered list until the filters change.
     */
    private static final Predicate<CCThread> UNREAD = thread -> {
        if (thread.isThreadUnread()) {
            CanaryCoreActiveManager.kCore().readThreadsUsingFilter.add(thread.tid);
            return true;
        }
        return CanaryCoreActiveManager.kCore().readThreadsUsingFilter.contains(thread.tid);
    };
    private static final Predicate<CCThread> STARRED = CCThread::isThreadStarred;
    private static final Predicate<CCThread> ATTACHMENTS = CCThread::hasAttachments;

    /**
     * Gmail category bits as stored per message (see CCFolderGmailServerLabelsOperation).
     */
    private static final int[] GMAIL_FLAGS = {8, 2, 4, 16, 32};
    private static final LocalStrings[] GMAIL_TITLES = {LocalStrings.Personal, LocalStrings.Social, LocalStrings.Promotions, LocalStrings.Updates, LocalStrings.Forums};
    private static final ArrayList<Predicate<CCThread>> GMAIL_PREDICATES = new ArrayList<>();

    static {
        for (int flag : GMAIL_FLAGS) {
            GMAIL_PREDICATES.add(thread -> (thread.gFlags() & flag) != 0);
        }
    }

    private static String title(LocalStrings key) {
        return CCLocalizationManager.STR(key);
    }

    private static CCFolderObject activeFolder() {
        return CanaryCoreActiveManager.kCore().activeFolderObject();
    }

    /**
     * Section 0 holds the general filters. Section 1, the Gmail categories, is there only when an
     * enabled account is a Gmail account.
     */
    public static ArrayList<CCSection> sectionedFilters() {
        ArrayList<CCSection> sections = new ArrayList<>();

        ArrayList<CCFilter> general = new ArrayList<>();
        general.add(CCFilter.withTitle(title(LocalStrings.Unread), UNREAD, CCFolderFilterType.kFolderFilterTypeGeneral));
        general.add(CCFilter.withTitle(title(LocalStrings.Starred), STARRED, CCFolderFilterType.kFolderFilterTypeGeneral));
        general.add(CCFilter.withTitle(title(LocalStrings.Attachments), ATTACHMENTS, CCFolderFilterType.kFolderFilterTypeGeneral));
        sections.add(new CCSection(title(LocalStrings.General), general));

        boolean hasGmail = false;
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            hasGmail |= session.isGmail();
        }
        if (hasGmail) {
            ArrayList<CCFilter> gmail = new ArrayList<>();
            for (int i = 0; i < GMAIL_FLAGS.length; i++) {
                gmail.add(CCFilter.withTitle(title(GMAIL_TITLES[i]), GMAIL_PREDICATES.get(i), GMAIL_FLAGS[i], CCFolderFilterType.kFolderFilterTypeGmail));
            }
            sections.add(new CCSection(title(LocalStrings.Gmail), gmail));
        }
        return sections;
    }

    public static boolean isFilterActive(CCFilter filter) {
        CCFolderObject folder = activeFolder();
        if (folder == null || filter == null) {
            return false;
        }
        if (filter.filterType == CCFolderFilterType.kFolderFilterTypeGmail) {
            return folder.gmailPredicate == filter.predicate;
        }
        return folder.activePredicate != null && folder.activePredicate.contains(filter.predicate);
    }

    /**
     * Turns the filter on or off for the active folder. Turning a Gmail filter on replaces the
     * folder's Gmail filter.
     */
    public static void toggleFilter(CCFilter filter) {
        CCFolderObject folder = activeFolder();
        if (folder == null || filter == null) {
            return;
        }
        if (filter.filterType == CCFolderFilterType.kFolderFilterTypeGmail) {
            if (folder.gmailPredicate == filter.predicate) {
                folder.gmailPredicateType = 0;
                folder.setGmailPredicate(null);
            } else {
                folder.gmailPredicateType = filter.predicateFlag;
                folder.setGmailPredicate(filter.predicate);
            }
            return;
        }
        // A new list each time, so the folder sees a change.
        ArrayList<Predicate> predicates = new ArrayList<>();
        if (folder.activePredicate != null) {
            predicates.addAll(folder.activePredicate);
        }
        if (!predicates.remove(filter.predicate)) {
            predicates.add(filter.predicate);
        }
        folder.setActivePredicate(predicates.isEmpty() ? null : predicates);
    }

    /**
     * Turns off the general and the Gmail filters of the active folder.
     */
    public static void disableFilters() {
        CCFolderObject folder = activeFolder();
        if (folder == null) {
            return;
        }
        folder.setActivePredicate(null);
        disableGmailFilters();
    }

    /**
     * Turns off the Gmail category of the active folder and of the unified inbox.
     */
    public static void disableGmailFilters() {
        ArrayList<CCFolderObject> folders = new ArrayList<>();
        folders.add(activeFolder());
        folders.add(CanaryCoreActiveManager.kCore().outlineObjectForType(1));
        for (CCFolderObject folder : folders) {
            if (folder != null && folder.gmailPredicate != null) {
                folder.gmailPredicateType = 0;
                folder.setGmailPredicate(null);
            }
        }
    }

    /**
     * For a Gmail category title, as shown in the folder list: filters the unified inbox by that
     * category, makes it the active folder and returns true. Any other title returns false.
     */
    public static boolean activateGmailPredicate(String title) {
        for (int i = 0; i < GMAIL_FLAGS.length; i++) {
            if (title(GMAIL_TITLES[i]).equals(title)) {
                CCFolderObject inbox = CanaryCoreActiveManager.kCore().outlineObjectForType(1);
                if (inbox == null) {
                    return false;
                }
                inbox.gmailPredicateType = GMAIL_FLAGS[i];
                inbox.setGmailPredicate(GMAIL_PREDICATES.get(i));
                CanaryCoreActiveManager.kCore().setActiveFolderObject(inbox);
                return true;
            }
        }
        return false;
    }

    /**
     * The localized category title for a Gmail category bit, or null.
     */
    public static String gmailCategoryForFlag(int flag) {
        for (int i = 0; i < GMAIL_FLAGS.length; i++) {
            if (GMAIL_FLAGS[i] == flag) {
                return title(GMAIL_TITLES[i]);
            }
        }
        return null;
    }

    public static boolean hasFocusPredicate() {
        CCFolderObject folder = activeFolder();
        return folder != null && folder.hasFocusPredicate;
    }

    /**
     * The titles of the active folder's filters joined with ", ", e.g. "Unread, Starred", or null
     * when none is on.
     */
    public static String activePredicateString() {
        CCFolderObject folder = activeFolder();
        if (folder == null) {
            return null;
        }
        ArrayList<String> titles = new ArrayList<>();
        for (CCSection section : sectionedFilters()) {
            for (CCFilter filter : (List<CCFilter>) section.items) {
                if (isFilterActive(filter)) {
                    titles.add(filter.title);
                }
            }
        }
        return titles.isEmpty() ? null : String.join(", ", titles);
    }

    /**
     * Forgets the threads kept in the unread filter after being read.
     */
    public static void removeReadThreadsFromFilter() {
        CanaryCoreActiveManager.kCore().readThreadsUsingFilter.clear();
    }
}
