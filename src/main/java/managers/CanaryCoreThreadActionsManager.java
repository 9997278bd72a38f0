/*
 * Manages the thread actions a user can place in four configurable slots and builds the lists the
 * UI shows. Each slot is stored in user defaults under one of the ThreadActionKey constants as an
 * integer action type. actionMap() turns those types into localized CCThreadAction objects and
 * rebuilds them on every call. actions() puts the fixed More entry before the four slots, while
 * allActions(), unusedActions() and firstUnusedAction() work from the platform ordering.
 * setThreadAction() keeps the slots free of duplicates by reassigning a clashing slot, then posts
 * a thread-action update notification.
 */
package managers;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCThreadAction;
import objects.enumerations.ThreadActionType;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCResourceManager;

public class CanaryCoreThreadActionsManager {

    /**
     * Defaults keys for the four slots, in slot order; each stores the integer type of the chosen
     * action, for example 4 for Pin.
     */
    public static final String ThreadActionKey1 = "io.canary.actions.thread.1";
    public static final String ThreadActionKey2 = "io.canary.actions.thread.2";
    public static final String ThreadActionKey3 = "io.canary.actions.thread.3";
    public static final String ThreadActionKey4 = "io.canary.actions.thread.4";

    private static volatile CanaryCoreThreadActionsManager mInstance;

    /**
     * ensureObject writes only keys that have no stored value, so a choice the user saved earlier
     * is kept when the singleton is built.
     */
    public CanaryCoreThreadActionsManager() {
        // Defaults: pin, snooze, archive, reply
        CanaryCoreUserDefaults.kDefaults().ensureObject(ThreadActionKey1, 4);
        CanaryCoreUserDefaults.kDefaults().ensureObject(ThreadActionKey2, 7);
        CanaryCoreUserDefaults.kDefaults().ensureObject(ThreadActionKey3, 1);
        CanaryCoreUserDefaults.kDefaults().ensureObject(ThreadActionKey4, 8);
    }

    /**
     * Double-checked locking on the class object, with the volatile field, so the defaults are
     * seeded once.
     */
    private static CanaryCoreThreadActionsManager getInstance() {
        if (mInstance == null) { // check 1
            synchronized (CanaryCoreThreadActionsManager.class) {
                if (mInstance == null) // check 2
                    mInstance = new CanaryCoreThreadActionsManager();
            }
        }
        return mInstance;
    }

    public static CanaryCoreThreadActionsManager kThreadActions() {
        return getInstance();
    }

    // helpers

    public static CCThreadAction kAction(String title,
                                         DrawableNames icon,
                                         DrawableNames selectedIcon,
                                         int type) {

        // Thin wrapper so the long list in actionMap() reads as one call per action.
        return CCThreadAction.withTitle(
                title,
                icon,
                selectedIcon,
                type);
    }

    /**
     * Builds new, freshly localized actions on every call, so titles follow the current language
     * and callers get their own map. Types run from 1 to 14: 10 is the More menu and 14 is the
     * separator, which has no icons. The order of this list does not matter, because the result is
     * keyed by type.
     */
    public static ConcurrentHashMap<ThreadActionType, CCThreadAction> actionMap() {
        ArrayList<CCThreadAction> defaultActions = CCNullSafety.newList(
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Archive)),
                        DrawableNames.outline_archive_24, null,
                        1),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Delete)),
                        DrawableNames.round_delete_outline_24, null,
                        2),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Move)),
                        DrawableNames.round_move_24, null,
                        3),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Pin)),
                        DrawableNames.outline_push_pin_24, DrawableNames.round_push_pin_24,
                        4),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Star)),
                        DrawableNames.round_star_border_24, DrawableNames.round_star_24,
                        5),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Unsubscribe)),
                        DrawableNames.outline_unsubscribe_24, null,
                        6),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Snooze)),
                        DrawableNames.round_snooze_24, DrawableNames.round_snooze_24,
                        7),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Reply)),
                        DrawableNames.outline_reply_24, null,
                        8),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Spam)),
                        DrawableNames.outline_error_outline_24, null,
                        9),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.More)),
                        DrawableNames.round_more_vert_24, null,
                        10),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Reply_All)),
                        DrawableNames.outline_reply_all_24, null,
                        11),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Forward)),
                        DrawableNames.outline_forward_24, null,
                        12),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Separator)),
                        null, null,
                        14),
                kAction(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Read)),
                        DrawableNames.round_unread_24, null,
                        13));

        // Return new copy, keyed by action type
        ConcurrentHashMap outMap = new ConcurrentHashMap<>();
        // Each type from 1 to 14 appears once in the list, so the map ends up with 14 entries.
        for (CCThreadAction action : defaultActions) {
            outMap.put(action.type, action);
        }

        return outMap;
    }

    public static ConcurrentHashMap<ThreadActionType, CCThreadAction> kActionMap() {
        return actionMap();
    }

    // getters

    public ArrayList<CCThreadAction> actions() {
        // The result always has five entries in toolbar order: the More action, then slots 1 to 4.
        ArrayList<CCThreadAction> actions = new ArrayList<>();

        // Always first item (more menu)
        actions.add(kActionMap().get(10));

        // Four configurable items (in order)
        int key1 = CanaryCoreUserDefaults.kDefaults().getInteger(ThreadActionKey1);
        // A stored 0 is treated as an empty slot and replaced by the same default the constructor
        // seeds, here Pin (4).
        if (key1 == 0) {
            key1 = 4;
        }
        actions.add(kActionMap().get(key1));

        int key2 = CanaryCoreUserDefaults.kDefaults().getInteger(ThreadActionKey2);
        // Same fallback for slot 2: Snooze (7).
        if (key2 == 0) {
            key2 = 7;
        }
        actions.add(kActionMap().get(key2));

        int key3 = CanaryCoreUserDefaults.kDefaults().getInteger(ThreadActionKey3);
        // Same fallback for slot 3: Archive (1).
        if (key3 == 0) {
            key3 = 1;
        }
        actions.add(kActionMap().get(key3));

        int key4 = CanaryCoreUserDefaults.kDefaults().getInteger(ThreadActionKey4);
        // Same fallback for slot 4: Reply (8).
        if (key4 == 0) {
            key4 = 8;
        }
        actions.add(kActionMap().get(key4));

        // Fixed size of 5
        return actions;
    }

    /**
     * Separators come back as real entries of type 14, so callers get one list in which every
     * fourth or fifth item may be a divider.
     */
    public ArrayList<CCThreadAction> actionsForContextMenu() {
        ArrayList<CCThreadAction> actions = new ArrayList<>();
        // Actions in the order they appear in the context menu, separators included

        for (int type : orderedTypesForContextMenu()) {
            actions.add(kActionMap().get(type));
        }
        return actions;
    }

    /**
     * Uses the platform ordering, so More (10), Read (13) and the separator (14) never appear in
     * the list offered for the slots.
     */
    public ArrayList<CCThreadAction> allActions() {
        ArrayList<CCThreadAction> outArr = new ArrayList<>();
        for (int type : orderedTypes()) {
            outArr.add(kActionMap().get(type));
        }
        return outArr;
    }

    /**
     * The order matches slot order and the toolbar order in actions().
     */
    public ArrayList<String> allKeys() {
        return CCNullSafety.newList(
            ThreadActionKey1,
            ThreadActionKey2,
            ThreadActionKey3,
            ThreadActionKey4);
    }

    /**
     * Scans allActions() in platform order and returns the first action that no slot holds. For
     * example, with the default slots (4, 7, 1, 8) on the Android order 8, 7, 1, 2, …, it skips 8,
     * 7 and 1 and returns Delete (2).
     */
    public CCThreadAction firstUnusedAction() {
        ArrayList<CCThreadAction> possibilities = allActions();
        for (CCThreadAction action : possibilities) {
            boolean found = false;
            for (String key : allKeys()) {
                if (threadActionForKey(key).equals(action)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return action;
            }
        }
        // Reached only when every candidate is already held by one of the four slots.
        return null;
    }

    public ArrayList<Integer> orderedTypes() {
        // Any platform other than Windows gets the Android ordering.
        if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
            return orderedTypesForWindows();
        } else {
            return orderedTypesForAndroid();
        }
    }

    public ArrayList<Integer> orderedTypesForAndroid() {
        // Nine types: Reply, Snooze, Archive, Delete, Move, Pin, Star, Spam, Unsubscribe.
        return CCNullSafety.newList(8, 7, 1, 2, 3, 4, 5, 9, 6);
    }

    /**
     * Groups are reply/forward, pin/snooze, archive/delete/move, read/star and spam/unsubscribe,
     * with a separator (14) between each pair of groups.
     */
    public ArrayList<Integer> orderedTypesForContextMenu() {
        // Thread context menu order, 14 is a separator
        return CCNullSafety.newList(
                8, 11, 12, 14,
                4, 7, 14,
                1, 2, 3, 14,
                13, 5, 14,
                9, 6);
    }

    public ArrayList<Integer> orderedTypesForWindows() {
        // Same as Android, with Reply All (11) and Forward (12) added after Reply.
        return CCNullSafety.newList(8, 11, 12, 7, 1, 2, 3, 4, 5, 9, 6);
    }

    // setters

    public void setThreadAction(CCThreadAction action, String key) {
        // Set the key
        CanaryCoreUserDefaults.kDefaults().setObject(key, action.type);

        // Go through, check if the action is currently used by another key
        // If so, set the current action of the key to be the first free action.
        for (String otherKey : allKeys()) {
            // Skips the slot that was just set; it is the one that should keep the action.
            if (otherKey.equals(key)) {
                continue;
            }
            // A clash means two slots would show the same action. The other slot is reassigned to
            // whatever firstUnusedAction() returns: setting slot 2 to Pin while slot 1 holds Pin
            // gives slot 1 Snooze (7) under the Android order, because Reply (8) is still in slot
            // 4.
            CCThreadAction currentAction = threadActionForKey(otherKey);
            if (currentAction != null &&
                    currentAction.equals(action)) {

                // Clear the action
                CanaryCoreUserDefaults.kDefaults().setObject(otherKey, null);
                // Find the first unused action and set it
                setThreadAction(firstUnusedAction(), otherKey);
            }
        }

        // Posted at the end of every call, so each recursive reassignment posts one notification
        // as well.
        CanaryCoreNotificationService.kNotifications().postNotification(
                CanaryCoreNotificationService.kNotificationThreadActionUpdate,
                Boolean.TRUE);
    }

    /**
     * Converts the stored type into a freshly built action through kActionMap(); returns null when
     * the key has nothing stored.
     */
    public CCThreadAction threadActionForKey(String key) {
        Object obj = CanaryCoreUserDefaults.kDefaults().getObject(key);
        if (obj != null) {
            return kActionMap().get(obj);
        }
        // Otherwise, return null (nothing selected)
        return null;
    }

    public int threadActionTypeForKey(String key) {
        // With no stored value this returns 0, the value actions() treats as an empty slot.
        return threadActionTypeForKey(key, 0);
    }

    public int threadActionTypeForKey(String key, int defaultKey) {
        Object obj = CanaryCoreUserDefaults.kDefaults().getObject(key);
        if (obj != null) {
            // Returns the raw stored type without checking it against actionMap().
            return (Integer) obj;
        }
        // Otherwise, return the default key
        return defaultKey;
    }

    /**
     * Runs the same scan as firstUnusedAction() but collects every match. With the default slots
     * on Android, it returns Delete, Move, Star, Spam and Unsubscribe.
     */
    public ArrayList<CCThreadAction> unusedActions() {
        // Returns a list of thread actions that are not currently
        // being used by any of the action slots (not context menu)
        ArrayList<CCThreadAction> outArr = new ArrayList<>();
        for (CCThreadAction action : allActions()) {
            boolean actionFound = false;
            for (String key : allKeys()) {
                if (threadActionForKey(key).equals(action)) {
                    actionFound = true;
                    break;
                }
            }
            if (!actionFound) {
                outArr.add(action);
            }
        }
        return outArr;
    }
}
