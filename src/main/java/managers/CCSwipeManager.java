/*
 * Builds a fixed table of swipe actions keyed by an integer type, each with a localized title, an
 * icon and a background color. It maps four preference keys (leading or trailing, primary or
 * other) onto entries in that table. Each slot getter reads the stored type from preferences,
 * falling back to its own default, and looks it up in the table. setSwipe writes a slot's type and
 * posts a swipe-update notification. orderedTypes fixes the display order that allSwipes and
 * moreSwipes follow, and one lazily created instance is reached through kSwipes.
 */
package managers;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCDrawable;
import objects.CCNullSafety;
import objects.CCSwipe;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCResourceManager;

public class CCSwipeManager {

    /**
     * These four strings are both the preference keys holding each slot's chosen type and the
     * labels accepted by swipeForKey and titleForKey.
     */
    public static final String SwipeTrailingPrimary = "trailingPrimary";
    public static final String SwipeTrailingOther   = "trailingOther"  ;
    public static final String SwipeLeadingPrimary  = "leadingPrimary" ;
    public static final String SwipeLeadingOther    = "leadingOther"   ;

    /**
     * Filled once in the constructor with types 0 through 12; looking up any other integer returns
     * null.
     */
    ConcurrentHashMap<Integer, CCSwipe> swipes;

    /**
     * volatile so a thread that skips the lock in getInstance sees a fully built instance.
     */
    private static volatile CCSwipeManager mInstance   = null;
    public CCSwipeManager() {

        // The highlight color is read once here, so entries built with it keep that value even if
        // the global color later changes.
        String primary = CanaryCoreUtilitiesManager.kUtils().globalHighlightColor();
        swipes = new ConcurrentHashMap<>();
        // Type 0 is the "None" action: it has no icon and a grey background.
        swipes.put(0, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.None)), 0, null, "#888888"));
        swipes.put(6, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Read)), 6, CCResourceManager.kResources().getDrawable(DrawableNames.round_unread_24), primary));
        swipes.put(7, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Pin)), 7, CCResourceManager.kResources().getDrawable(DrawableNames.round_push_pin_24), "#FFA500"));
        swipes.put(4, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Delete)), 4, CCResourceManager.kResources().getDrawable(DrawableNames.round_delete_24), "#FF6666"));
        swipes.put(3, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Archive)), 3, CCResourceManager.kResources().getDrawable(DrawableNames.round_archive_24), "#2ECC40"));
        swipes.put(1, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Reply)), 1, CCResourceManager.kResources().getDrawable(DrawableNames.round_reply_24), primary));
        swipes.put(2, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Forward)), 2, CCResourceManager.kResources().getDrawable(DrawableNames.round_forward_24), primary));
        swipes.put(9, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Unsubscribe)), 9, CCResourceManager.kResources().getDrawable(DrawableNames.round_unsubscribe_24), "#FF851B"));
        swipes.put(5, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Move)), 5, CCResourceManager.kResources().getDrawable(DrawableNames.round_move_24), primary));
        swipes.put(10, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Snooze)), 10, CCResourceManager.kResources().getDrawable(DrawableNames.round_access_time_24), primary));
        swipes.put(8, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Star)), 8, CCResourceManager.kResources().getDrawable(DrawableNames.round_star_24), "#FFA500"));
        swipes.put(11, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Spam)), 11, CCResourceManager.kResources().getDrawable(DrawableNames.round_error_24), "#FF0000"));
        swipes.put(12, kSwipe(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.More)), 12, CCResourceManager.kResources().getDrawable(DrawableNames.round_more_horiz_24), "#CCCCCC"));
    }
    private static CCSwipeManager getInstance() {
        // Double-checked locking: the outer check avoids locking once the instance exists, and the
        // inner check stops two threads that both saw null from each building one.
        if (mInstance == null) synchronized (CCSwipeManager.class) { if (mInstance == null) mInstance  = new CCSwipeManager(); } return mInstance;
    }
    public static CCSwipeManager kSwipes() { return getInstance(); }
    /**
     * The first argument receives the already localized title strings passed by the constructor.
     */
    public static CCSwipe   kSwipe(String id, int type, CCDrawable icon, String backgroundColor) { return CCSwipe.swipeWithTitle( id, type, icon, backgroundColor); }

    /**
     * A new list is built on every call; its order is the order in which allSwipes and moreSwipes
     * list their entries.
     */
    private ArrayList<Integer> orderedTypes() { return CCNullSafety.newList(new Integer[]{
            1,  // reply
            2,  // forward
            10, // snooze
                3,  // archive
                4,  // delete
                5,  // move
                6,  // read
                7,  // pin
                8,  // star
                    11, // spam
                9,  // unsubscribe
                12, // "More" is separate
                0   // none
    }); }

    public ArrayList<CCSwipe> allSwipes() {
        ArrayList<CCSwipe> swipesList = new ArrayList<>();
        for (int type : orderedTypes()) {
            // Type 12 ("More") is left out so it cannot be chosen as a regular action; type 0
            // ("None") stays and comes last.
            if (type == 12) continue;
            swipesList.add(swipes.get(type));
        }
        return swipesList;
    }

    /**
     * Falls back to type 7 (pin) when nothing is stored; a stored value that is not a key in
     * swipes yields null.
     */
    public CCSwipe leadingOther() { int type = CanaryCorePreferencesManager.kPreferences().intForKey(SwipeLeadingOther, 7);
        return swipes.get(type);
    }
    /**
     * Falls back to type 6 (read) when nothing is stored.
     */
    public CCSwipe leadingPrimary() { int type = CanaryCorePreferencesManager.kPreferences().intForKey(SwipeLeadingPrimary, 6);
        return swipes.get(type);
    }

    public ArrayList<CCSwipe> moreSwipes() {
        ArrayList<CCSwipe> moreSwipes = new ArrayList<>();
        // The four assigned types are read once before the loop. With the defaults (leading 6 and
        // 7, trailing 5 and 1), walking the order 1,2,10,3,4,5,6,7,8,11,9,12,0 leaves
        // 2,10,3,4,8,11,9.
        int leadingPrimaryId = leadingPrimary().type;
        int leadingOtherId = leadingOther().type;
        int trailingPrimaryId = trailingPrimary().type;
        int trailingOtherId = trailingOther().type;
        for (int type : orderedTypes()) {
            if (type == 0) continue;
            if (type == 12) continue;
            if (type == leadingPrimaryId) continue;
            if (type == leadingOtherId) continue;
            if (type == trailingPrimaryId) continue;
            if (type == trailingOtherId) continue;
            moreSwipes.add(swipes.get(type));
        }
        return moreSwipes;
    }

    public void setSwipe(CCSwipe swipe, String label) {
        // Only the integer type is stored under the slot's key; the slot getters turn it back into
        // a CCSwipe through the table. The notification lets listeners re-read their slots.
        CanaryCorePreferencesManager.kPreferences().setObject(label, swipe.type);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSwipeActionUpdate, null);
    }

    /**
     * An unrecognised label returns null, and a null label throws because equals is called on it.
     */
    public CCSwipe swipeForKey(String label) {
        if (label.equals(SwipeLeadingPrimary)) return leadingPrimary();
        if (label.equals(SwipeLeadingOther)) return leadingOther();
        if (label.equals(SwipeTrailingPrimary)) return trailingPrimary();
        if (label.equals(SwipeTrailingOther)) return trailingOther();
        return null;
    }

    public CCSwipe swipeForType(int type) { return swipes.get(type); }

    /**
     * Leading slots are titled "Right" and trailing slots "Left". These titles are fixed English
     * strings, unlike the localized swipe titles.
     */
    public String titleForKey(String label) {
        if (label.equals(SwipeLeadingPrimary)) return "Right Primary";
        if (label.equals(SwipeLeadingOther)) return "Right Secondary";
        if (label.equals(SwipeTrailingPrimary)) return "Left Primary";
        if (label.equals(SwipeTrailingOther)) return "Left Secondary";
        return null;
    }

    /**
     * Falls back to type 1 (reply) when nothing is stored.
     */
    public CCSwipe trailingOther() { int type = CanaryCorePreferencesManager.kPreferences().intForKey(SwipeTrailingOther, 1);
        return swipes.get(type);
    }
    /**
     * Falls back to type 5 (move) when nothing is stored.
     */
    public CCSwipe trailingPrimary() { int type = CanaryCorePreferencesManager.kPreferences().intForKey(SwipeTrailingPrimary, 5);
        return swipes.get(type);
    }
}
