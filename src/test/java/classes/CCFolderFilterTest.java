/*
 * Checks that the filters from CCFolderFilter's sectioned list decide which threads the inbox
 * outline group keeps when it organizes threads. Setup clears the active session inbox, fetches
 * the outline object and disables filters; each test then toggles a filter found by its title and
 * passes test threads through organizeThreads, reading back which of them reached the output list.
 * The filter state is reached through static CCFolderFilter calls, so disabling filters in setup
 * keeps one test's toggles from reaching the next.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreActiveManager;

import objects.CCFolderGroup;
import objects.CCThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filter dialog's filters (M8) narrow the threads the active folder shows. */
@RunWith(RobolectricTestRunner.class)
public class CCFolderFilterTest {
    /** A thread whose read and starred state the test sets. */
    private static class Thread extends CCThread {
        /**
         * Returned by isThreadUnread; a test flips it after filtering to see whether the filter
         * still keeps the thread.
         */
        boolean unread;
        boolean starred;

        /**
         * Every test thread gets the same address from the CCThread constructor, so only tid, read
         * and starred state tell them apart.
         */
        Thread(long tid, boolean unread, boolean starred) {
            super(tid, "ann@example.org");
            this.unread = unread;
            this.starred = starred;
        }

        @Override public boolean isThreadUnread() { return unread; }
        @Override public boolean isThreadStarred() { return starred; }
        @Override public long modseq() { return 0; }
    }

    private CCFolderGroup inbox;

    @Before
    public void openAllInboxes() {
        // Clearing the active session inbox before fetching the outline object gives each test the
        // same group to organize into.
        CanaryCoreActiveManager.kCore().setInboxForSessionActive(null);
        inbox = CanaryCoreActiveManager.kCore().outlineObjectForType(1);
        CCFolderFilter.disableFilters();
    }

    /**
     * Searches every section of the filter list for an exact title match and fails the test with
     * that title if none matches, so a renamed filter shows as a clear failure.
     */
    private static CCFilter filter(String title) {
        for (CCSection section : CCFolderFilter.sectionedFilters()) {
            for (CCFilter filter : (List<CCFilter>) section.items) {
                if (filter.title.equals(title)) return filter;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Runs the threads through the group's organizeThreads with an empty set and map, then returns
     * those the output list contains, in argument order rather than the list's own order.
     */
    private List<CCThread> shown(CCThread... threads) {
        UniqueSortedArray list = new UniqueSortedArray();
        inbox.organizeThreads(new ArrayList<>(Arrays.asList(threads)), list, new HashSet(), new ConcurrentHashMap());
        ArrayList<CCThread> shown = new ArrayList<>();
        for (CCThread thread : threads) {
            if (list.containsObject(thread)) shown.add(thread);
        }
        return shown;
    }

    @Test
    public void starredFilterNarrowsTheListUntilDisabled() {
        Thread starred = new Thread(1, false, true);
        Thread plain = new Thread(2, true, false);

        CCFolderFilter.toggleFilter(filter("Starred"));

        // Toggling Starred on makes it the active predicate string; after disableFilters the
        // string is null and both threads are shown again.
        assertEquals("Starred", CCFolderFilter.activePredicateString());
        assertEquals(Collections.singletonList(starred), shown(starred, plain));

        CCFolderFilter.disableFilters();

        assertNull(CCFolderFilter.activePredicateString());
        assertEquals(Arrays.asList(starred, plain), shown(starred, plain));
    }

    @Test
    public void unreadFilterKeepsAThreadReadWhileFilteredUntilTheFiltersChange() {
        Thread thread = new Thread(1, true, false);
        CCFilter unread = filter("Unread");
        CCFolderFilter.toggleFilter(unread);
        assertEquals(Collections.singletonList(thread), shown(thread));

        // A thread that turns read after being shown stays listed while the Unread filter is left
        // as it is.
        thread.unread = false;
        assertEquals(Collections.singletonList(thread), shown(thread));

        // Toggling the filter off and on again counts as a change, so the now-read thread drops
        // out.
        CCFolderFilter.toggleFilter(unread);
        CCFolderFilter.toggleFilter(unread);
        assertEquals(Collections.emptyList(), shown(thread));
    }
}
