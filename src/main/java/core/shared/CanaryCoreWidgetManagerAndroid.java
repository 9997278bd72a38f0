/*
 * Builds the data that home-screen widgets show and stores it in user defaults under two keys: a
 * list of enabled accounts and a list of recent threads, each entry a string-keyed map.
 * saveAccounts and saveThreads rebuild their list from current state, compare it with the stored
 * list, and write and refresh the widget only when the two differ. saveThreadFromNotification puts
 * a single entry built from notification data in front of the stored list and always refreshes.
 * Exceptions are printed rather than passed to callers.
 */
package core.shared;

import classes.CCMimeHelper;
import classes.TimeConverter;

import core.managers.CanaryCorePanesManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Flags;
import javax.mail.internet.InternetAddress;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import shared.CCRealm;
import shared.impls.CanaryCoreWidgetManagerImplementation;

public class CanaryCoreWidgetManagerAndroid extends CanaryCoreWidgetManagerImplementation
{

    public static final String kAccountDefaultsKey = "accounts";
    public static final String kThreadDefaultsKey = "widget_threads";

    @Override
    public void saveAccounts()
    {
        try
        {
            // One map per enabled account, in the order enabledAccounts returns them.
            ArrayList<ConcurrentHashMap<String, Object>> accountsArray = CCNullSafety.newList();
            List<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
            for (CCSession session : accounts)
            {
                ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
                CCNullSafety.putMap(map, "name", session.sessionName());
                CCNullSafety.putMap(map, "mailbox", session.username());
                CCNullSafety.putMap(map, "color", session.displayColor());
                CCNullSafety.putMap(map, "unread", session.serverUnreadEmails());
                accountsArray.add(map);
            }

            ArrayList<Object> oldAccounts = null;
            // A missing stored list counts as changed, so the first save always writes and
            // refreshes.
            if(CanaryCoreUserDefaults.kDefaults().getObject(kAccountDefaultsKey) != null)
            {
                oldAccounts = (ArrayList<Object>) CanaryCoreUserDefaults.kDefaults().getObject(kAccountDefaultsKey);
            }
            if (null == oldAccounts)
            {
                CanaryCoreUserDefaults.kDefaults().setObject(kAccountDefaultsKey, accountsArray);
                CanaryCorePanesManager.kPanes().updateWidgetPartial();
            }
            else
            {
                // ArrayList.equals compares entry by entry in order, so a change in any account's
                // name, mailbox, color or unread count, or in the account order, triggers the
                // write.
                if (!oldAccounts.equals(accountsArray))
                {
                    // The old value is removed before the new one is set.
                    CanaryCoreUserDefaults.kDefaults().removeObject(CanaryCoreWidgetManagerAndroid.kAccountDefaultsKey);
                    CanaryCoreUserDefaults.kDefaults().setObject(CanaryCoreWidgetManagerAndroid.kAccountDefaultsKey, accountsArray);
                    CanaryCorePanesManager.kPanes().updateWidgetPartial();
                }
            }

            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void saveThreadFromNotification(String sn, String subject, String tid, long date)
    {
        try
        {
            ArrayList<Object> dataArray = null;
            ArrayList<Object> threadList = CCNullSafety.newList();
            if(CanaryCoreUserDefaults.kDefaults().getObject(kThreadDefaultsKey) != null)
            {
                dataArray = (ArrayList<Object>) CanaryCoreUserDefaults.kDefaults().getObject(kThreadDefaultsKey);
            }
            ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
            // Keeps the list at ten: with exactly ten stored entries the last is dropped before
            // the new one goes in front, so 10 stored becomes 9 plus the new entry.
            if(dataArray != null && dataArray.size() == 10)
            {
                dataArray.remove(9);
            }
            // The date argument is in seconds and is scaled to milliseconds for Date.
            String dateStr = CanaryCoreUtilitiesManager.kUtils().dateDescription(new Date(date*1000));
            CCNullSafety.putMap(map, "tid", tid);
            CCNullSafety.putMap(map, "sender", sn);
            CCNullSafety.putMap(map, "subject", subject);
            CCNullSafety.putMap(map, "date", dateStr);
            // Notification entries get timestamp 0, unread state and the default color, since only
            // the sender, subject, id and date are known here.
            CCNullSafety.putMap(map, "ts", 0);
            CCNullSafety.putMap(map, "isRead", false);
            CCNullSafety.putMap(map, "color", "#101010");

            if(map.size() > 0)
            {
                if(null == dataArray)
                {
                    dataArray = CCNullSafety.newList();
                }
                threadList.add(map);
            }
            // The new entry goes first, keeping the list newest first.
            threadList.addAll(dataArray);
            CanaryCoreUserDefaults.kDefaults().removeObject(kThreadDefaultsKey);
            CanaryCoreUserDefaults.kDefaults().setObject(kThreadDefaultsKey, threadList);

            CanaryCorePanesManager.kPanes().updateWidgetFromNotification();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void saveThreads()
    {
        try
        {
            // The list is built and compared inside the fetchTopThreads callback.
            CCRealm.kRealm().fetchTopThreads(threads ->
            {
                ArrayList<Object> dataArray = CCNullSafety.newList();
                for (CCThread thread : threads)
                {
                    // Threads that are null or have no sender are left out of the widget list.
                    if (null == thread)
                    {
                        continue;
                    }

                    InternetAddress sender = thread.sender();
                    if (null == sender)
                    {
                        continue;
                    }
                    String sn = CCMimeHelper.getDisplayName(sender);
                    // Falls back to the address's personal name when the display name is null or
                    // empty.
                    if (CCNullSafety.nullOrEmpty(sn))
                    {
                        sn = sender.getPersonal();
                    }
                    String subject = thread.subject();
                    Date dateObj = TimeConverter.getInstance().secondsToDate(thread.receivedTime());
                    String date = CanaryCoreUtilitiesManager.kUtils().dateDescription(dateObj);
                    ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
                    CCNullSafety.putMap(map, "tid", "" + thread.tid);
                    CCNullSafety.putMap(map, "sender", sn);
                    CCNullSafety.putMap(map, "subject", subject);
                    CCNullSafety.putMap(map, "date", date);
                    // ts keeps the raw received time, while date holds the formatted text.
                    CCNullSafety.putMap(map, "ts", Long.valueOf(thread.receivedTime));
                    CCNullSafety.putMap(map, "isRead", thread.flags().contains(Flags.Flag.SEEN));

                    CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
                    // Account colors are shown only when the account is found and the
                    // account-colors preference is on; otherwise the default dark color is used.
                    if (session != null && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ACCOUNT_COLORS))
                    {
                        CCNullSafety.putMap(map, "color", session.displayColor);
                    }
                    else
                    {
                        CCNullSafety.putMap(map, "color", "#101010");
                    }

                    if (map.size() > 0)
                    {
                        dataArray.add(map);
                    }
                }
                ArrayList<Object> oldData = null;
                if(CanaryCoreUserDefaults.kDefaults().getObject(kThreadDefaultsKey) != null)
                {
                    oldData = (ArrayList<Object>) CanaryCoreUserDefaults.kDefaults().getObject(kThreadDefaultsKey);
                }
                if (null == oldData)
                {
                    CanaryCoreUserDefaults.kDefaults().setObject(kThreadDefaultsKey, dataArray);
                    CanaryCorePanesManager.kPanes().updateWidgetList();
                }
                else
                {
                    // we have an array, is it the same as the new one?
                    if (!oldData.equals(dataArray))
                    {
                        // Only a differing list is rewritten and refreshes the widget list, so an
                        // unchanged save triggers no widget update.
                        CanaryCoreUserDefaults.kDefaults().removeObject(kThreadDefaultsKey);
                        CanaryCoreUserDefaults.kDefaults().setObject(kThreadDefaultsKey, dataArray);

                        CanaryCorePanesManager.kPanes().updateWidgetList();
                    }
                }
            });
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
