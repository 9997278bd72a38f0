/*
 * Builds a shared map from the action type numbers 0 to 4 to localized notification actions (mark
 * as read, reply, archive, delete, pin). It also tracks which action each of three notification
 * slots holds. Slots are read from user defaults and fall back to types 0, 1 and 3.
 * setNotificationAction writes a slot to both the user defaults and the process-safe shared
 * preferences. It then moves any other slot holding the same action to the first action that no
 * slot uses, so after one call the changed slot's action appears in no other slot.
 */
package managers;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import objects.CCNotificationAction;
import objects.CCNullSafety;
import objects.enumerations.CCNotificationActionType;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCProcessSafeSharedPreference;

public class CanaryCoreNotificationActionManager {
   private static volatile CanaryCoreNotificationActionManager mInstance = null;
   /**
    * Filled once by actionMap() and keyed by each action's boxed int type, so a lookup finds an
    * action only with an Integer equal to that type.
    */
   private static ConcurrentHashMap actionMap = new ConcurrentHashMap();
   public static final String DELETE_ACTION = "delete";
   public static final String MARK_AS_READ_ACTION = "markAsRead";
   /**
    * Slot keys; allKeys() and actions() repeat these same literals, so a slot key has to change in
    * all three places together.
    */
   public static final String NotificationActionKey1 = "io.canary.actions.notification.1";
   public static final String NotificationActionKey2 = "io.canary.actions.notification.2";
   public static final String NotificationActionKey3 = "io.canary.actions.notification.3";
   public static final String PIN_ACTION = "pin_action";
   public static final String REPLY_ACTION = "reply";
   public static final String ARCHIVE_ACTION = "archive";

   public static CCNotificationAction kAction(String title, String icon, int type) {
      return new CCNotificationAction(title, icon, type);
   }

   public static ConcurrentHashMap<CCNotificationActionType, CCNotificationAction> kActionMap() {
      return actionMap();
   }

   /**
    * A non-empty map is returned as it is. Otherwise all five actions are built and put under
    * their type numbers, so titles come from the language active at the first fill.
    */
   public static ConcurrentHashMap actionMap() {
      if (actionMap.size() > 0) {
         return actionMap;
      } else {
         // Actions are added in type order 0 to 4, the same order orderedTypes() returns.
         ArrayList<CCNotificationAction> actions = CCNullSafety.newList(new CCNotificationAction[0]);
         CCNotificationAction markAsRead = kAction(CCLocalizationManager.STR(LocalStrings.Mark_as_Read), "markAsRead", 0);
         actions.add(markAsRead);
         CCNotificationAction reply = kAction(CCLocalizationManager.STR(LocalStrings.Reply), "reply", 1);
         actions.add(reply);
         CCNotificationAction archive = kAction(CCLocalizationManager.STR(LocalStrings.Archive), "archive", 2);
         actions.add(archive);
         CCNotificationAction delete = kAction(CCLocalizationManager.STR(LocalStrings.Delete), "delete", 3);
         actions.add(delete);
         CCNotificationAction pin = kAction(CCLocalizationManager.STR(LocalStrings.Pin), "pin_action", 4);
         actions.add(pin);

         for (CCNotificationAction action: actions) {
            actionMap.put(action.type, action);
         }

         return actionMap;
      }
   }

   private static CanaryCoreNotificationActionManager getInstance() {
      if (mInstance == null) {
         synchronized (CanaryCoreNotificationActionManager.class) {
            if (mInstance == null) mInstance = new CanaryCoreNotificationActionManager();
         }
      }
      return mInstance;
   }

   public static CanaryCoreNotificationActionManager kNotificationsActions() {
      return getInstance();
   }

   /**
    * Returns null both when the key was never set and when the stored value matches no type in the
    * map.
    */
   private CCNotificationAction notificationActionForKey(String key) {
      Object def = CanaryCoreUserDefaults.kDefaults().getObject(key);
      if (def != null) {
         return (CCNotificationAction)kActionMap().get(def);
      }
      return null;
   }

   /**
    * Always returns three entries, slot 1 to 3. An entry is null if a stored value matches no
    * type. Example: slot 2 stored as 2 and the others unset gives Mark as Read, Archive, Delete.
    */
   public ArrayList actions() {
      ArrayList actions = new ArrayList();
      int defaultAction1 = 0;
      Object def = CanaryCoreUserDefaults.kDefaults().getObject("io.canary.actions.notification.1");
      if (def == null) {
         // The int autoboxes to an Integer, which matches the map's key type.
         def = defaultAction1;
      }

      CCNotificationAction action = (CCNotificationAction)kActionMap().get(def);
      actions.add(action);
      int defaultAction2 = 1;
      def = CanaryCoreUserDefaults.kDefaults().getObject("io.canary.actions.notification.2");
      if (def == null) {
         def = defaultAction2;
      }

      action = (CCNotificationAction)kActionMap().get(def);
      actions.add(action);
      int defaultAction3 = 3;
      def = CanaryCoreUserDefaults.kDefaults().getObject("io.canary.actions.notification.3");
      if (def == null) {
         def = defaultAction3;
      }

      action = (CCNotificationAction)kActionMap().get(def);
      actions.add(action);
      return actions;
   }

   /**
    * Walks orderedTypes(), so the list is in type order. Every type there has a map entry once the
    * map is filled.
    */
   public ArrayList<CCNotificationAction> allActions() {
      ArrayList<CCNotificationAction> actions = new ArrayList();

      for(Object objectid : this.orderedTypes()) {
         int id = (int)objectid;
         CCNotificationAction action = (CCNotificationAction)kActionMap().get(id);
         actions.add(action);
      }

      return actions;
   }

   public ArrayList<String> allKeys() {
      return CCNullSafety.newList(new String[]{"io.canary.actions.notification.1", "io.canary.actions.notification.2", "io.canary.actions.notification.3"});
   }

   public ArrayList<Integer> orderedTypes() {
      return CCNullSafety.newList(new Integer[]{0, 1, 2, 3, 4});
   }

   /**
    * Example: slots hold 0, 1 and 3, and reply (1) is set on slot 1. Slots become 1, 1, 3. Slot 2
    * then clashes, and the first unused type is 0, so slot 2 becomes 0, leaving 1, 0, 3.
    */
   public void setNotificationAction(CCNotificationAction action, String key) {
      CanaryCoreUserDefaults.kDefaults().setObject(key, action.type);
      CCProcessSafeSharedPreference.appProcessSafeDefaults().putInt(key, action.type);

      for(String akey : this.allKeys()) {
         if (!akey.equals(key)) {
            CCNotificationAction notificationAction = this.notificationActionForKey(akey);
            if (notificationAction != null && notificationAction.equals(action)) {
               // firstUnusedAction reads the slots as they stand in user defaults, where key
               // already holds the new action, so that action is never chosen here.
               CanaryCoreUserDefaults.kDefaults().setObject(akey, this.firstUnusedAction().type);
               CCProcessSafeSharedPreference.appProcessSafeDefaults().putInt(akey, this.firstUnusedAction().type);
            }
         }
      }

   }

   /**
    * Three slots can hold at most three of the five actions, so at least two are free. The scan in
    * type order returns the lowest free type.
    */
   private CCNotificationAction firstUnusedAction() {
      for(CCNotificationAction action : this.allActions()) {
         boolean hasUsed = false;

         for(String key : this.allKeys()) {
            CCNotificationAction action1 = this.notificationActionForKey(key);
            if (action1 != null && action1.equals(action)) {
               hasUsed = true;
               break;
            }
         }

         if (!hasUsed) {
            return action;
         }
      }

      return null;
   }
}
