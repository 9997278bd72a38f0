/*
 * Shows a debug view of notification logs and lets them be mailed as an HTML attachment.
 * initAllOptions reads every epoch through getdict, groups each epoch's log entries by account,
 * and totals counts into stats lines. It stores the results in the logs, keys, headers, stats and
 * keyLogs fields, and populatePreferences turns the flat options list into categories and rows.
 * html() renders those same fields, so it reflects what initAllOptions last computed;
 * onCreatePreferences runs it once. The Email menu item writes that HTML to a cache file and opens
 * a compose pane with the file attached.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import classes.CCSection;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreUtilitiesManager;

import objects.CCComposeData;
import objects.CCNotificationsEpoch;
import objects.CCNotificationsLog;
import objects.CCNullSafety;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCNotificationsManager;

public class NotificationLogsFragment extends CCPreferenceFragment {
    private Context context;
    private PreferenceScreen root;
    /**
     * Epoch key mapped to a map from account to that epoch's logs for the account.
     */
    private ConcurrentHashMap logs = new ConcurrentHashMap<>();
    /**
     * Epoch keys, in the order html() writes the push blocks.
     */
    private ArrayList keys = new ArrayList<>();
    private ArrayList<String> stats = new ArrayList<>();
    /**
     * Epoch key mapped to its CCNotificationsEpoch; html() reads the start date for each block
     * header from here.
     */
    private ConcurrentHashMap headers = new ConcurrentHashMap<>();
    /**
     * Epoch key mapped to a flat list: each "Account: ..." string is followed by that account's
     * CCNotificationsLog entries. Both the screen and html() read this shape.
     */
    private ConcurrentHashMap keyLogs = new ConcurrentHashMap<>();
    private ArrayList options;

    private void initAllOptions() {
        ConcurrentHashMap<String, CCNotificationsEpoch> logs = getdict();
        ConcurrentHashMap best = new ConcurrentHashMap<String, CCNotificationsEpoch>();
        ConcurrentHashMap headers = new ConcurrentHashMap<String, CCNotificationsEpoch>();
        ArrayList keys = new ArrayList<>(logs.keySet());
        ArrayList stats = new ArrayList<String>();

        // Counts epochs, not individual log entries.
        stats.add("Pushes Received: " + keys.size());

        int succeded = 0;
        int sent = 0;
        int failed = 0;
        for (String key : (ArrayList<String>)keys) {
            ConcurrentHashMap dict = new ConcurrentHashMap<String, ArrayList<CCNotificationsLog>>();
            CCNotificationsEpoch epoch = logs.get(key);
            headers.put(key, epoch);
            List<CCNotificationsLog> epochLogs = epoch.logs;
            for (CCNotificationsLog log : CCNullSafety.modifiableList(epochLogs)) {
                // The list for an account is created the first time that account appears, then
                // each log is appended to it.
                if (!dict.containsKey(log.account)) dict.put(log.account, new ArrayList<CCNotificationsLog>());
                ArrayList<CCNotificationsLog> temp = (ArrayList<CCNotificationsLog>) dict.get(log.account);
                temp.add(log);
            }

            // Counts epochs whose success flag is set, while sent and failed add up the per-epoch
            // counters. For example, a successful epoch with 3 sent and 1 failed plus an
            // unsuccessful one with 2 sent and 0 failed gives 1 succeeded, 5 sent and 1 failed.
            succeded = epoch.success ? succeded += 1 : succeded;
            sent += epoch.notificationsSent;
            failed += epoch.notificationsFailed;

            best.put(key, dict);
        }

        stats.add("Fetches Succeeded: " + succeded);
        stats.add("Notifications Sent: " + sent);
        stats.add("Notifications Failed: " + failed);

        ConcurrentHashMap hashmap = best;
        this.logs = hashmap;
        this.keys = keys;
        this.headers = headers;
        this.stats = stats;

        ConcurrentHashMap values = new ConcurrentHashMap<String, ArrayList<Object>>();

        // Flattens each epoch's account map into header strings followed by their logs, the shape
        // that populatePreferences and html() expect.
        for (String key : (ArrayList<String>)keys) {
            ArrayList<Object> arr = new ArrayList<Object>();
            ConcurrentHashMap<String, ArrayList<CCNotificationsLog>> logs2 = (ConcurrentHashMap<String, ArrayList<CCNotificationsLog>>)hashmap.get(key);
            for (String account : logs2.keySet()) {
                arr.add("Account: " + account);
                for(CCNotificationsLog log : (ArrayList<CCNotificationsLog>)logs2.get(account)) {
                    arr.add(log);
                }
            }
            values.put(key, arr);
        }

        this.keyLogs = values;

        ArrayList<Object> result = new ArrayList<Object>();

        result.add(new CCSection("Statistics"));

        stats.forEach((stat) -> {
            result.add(stat);
        });

        // Each epoch becomes a section titled with its start date, formatted from the local
        // getdict map, followed by its account headers and logs.
        keyLogs.forEach((key, logsForKey) -> {
            CCNotificationsEpoch epoch = logs.get(key);
            String date = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss").format(epoch.startDate);

            result.add(new CCSection("Push at " + (String) date));

            ArrayList<Object> logs3 = (ArrayList<Object>)values.get(key);
            result.addAll(logs3);
        });

        // Clears `options` in place, so the list must already exist; onCreatePreferences creates
        // it first.
        options.clear();
        options.addAll(result);
    }

    /**
     * Expects `options` to start with a CCSection. The list from initAllOptions always opens with
     * the Statistics section.
     */
    private void populatePreferences (PreferenceScreen root, Context context) {
        PreferenceCategory category = null;

        for (Object o : options) {
            if (o instanceof CCSection) {
                CCSection section = (CCSection) o;
                category = new PreferenceCategory(context);
                category.setTitle(section.title);
                root.addPreference(category);
            }
            else if (o instanceof String){
                Preference pref = new Preference(context);
                pref.setSummary((String) o);
                category.addPreference(pref);
            }
            else if (o instanceof CCNotificationsLog) {
                Preference pref = new Preference(context);
                CCNotificationsLog log = (CCNotificationsLog) o;
                pref.setTitle(log.value + " : " + log.operation);
                Spannable logString = new SpannableString(log.log);
                // The whole log text is colored green when the entry succeeded and red when it
                // failed.
                logString.setSpan(new ForegroundColorSpan(log.success ? Color.GREEN : Color.RED), 0, logString.length(), 0);
                pref.setSummary(logString);
                category.addPreference(pref);
            }
        }
    }

    /**
     * Renders html() to bytes and writes them to a uniquely named cache path based on
     * "debug.logs.html". That single file is attached to a new compose. ensureActivity brings up
     * MailListActivity before the compose pane is resumed in it.
     */
    public void didPressEmailButton() {
        CCComposeData data = new CCComposeData();
        data.subject = "Push Debug Logs";
        ArrayList<InternetAddress> receipients = new ArrayList<>();
        InternetAddress address = new InternetAddress();
        address.setAddress("logs@support.example");
        receipients.add(address);
        data.receipients = receipients;
        data.body = "<html><body>Attached</body></html>";
        byte[] bytes = html().getBytes();
        String path= CanaryCoreUtilitiesManager.kUtils().uniqueCachedPathForFile("debug.logs.html");

        CanaryCoreUtilitiesManager.kUtils().writeData(bytes, path);
        data.atts = CCNullSafety.newList(new File(path));

        ComposeFragment fragment = new ComposeFragment(data);
        CanaryCorePanesManager.kPanes().ensureActivity(MailListActivity.class, () -> {
            CanaryCorePanesManager.kPanes().resumeComposePane(fragment);
        });
    }

    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Notification_Logs);
    }

    /**
     * Copies allLogs and sorts its entries by start date, newest first, then puts each entry into
     * a new ConcurrentHashMap. The returned map holds the same keys and epochs as allLogs.
     */
    public ConcurrentHashMap<String, CCNotificationsEpoch> getdict() {
        ConcurrentHashMap<String, CCNotificationsEpoch> hashMap = new ConcurrentHashMap<String, CCNotificationsEpoch>(CCNotificationsManager.kNotifier().allLogs());

        // Convert HashMap into List
        List<Map.Entry<String, CCNotificationsEpoch> > list = new LinkedList<Map.Entry<String, CCNotificationsEpoch> >(hashMap.entrySet());

        // Sort the list, newest start date first
        Collections.sort(list, (o1, o2) -> (Long.compare(o2.getValue().startDate.getTime(), o1.getValue().startDate.getTime())));

        // put data from sorted list to hashmap
        ConcurrentHashMap<String, CCNotificationsEpoch> temp = new ConcurrentHashMap<String, CCNotificationsEpoch>();
        for (Map.Entry<String, CCNotificationsEpoch> entry : list) {
            temp.put(entry.getKey(), entry.getValue());
        }
        return temp;
    }

    /**
     * Writes a Stats list, then one block per epoch key with a header built from the start date's
     * string form. Account names are bold list items and logs use each entry's own html(). If
     * initAllOptions has not run, only the empty Stats list is produced.
     */
    public String html() {
        Iterator<String> statsIterator = stats.iterator();
        String html = "<div>" +
                "<p><b>Stats</b></p>" +
                "<ul>";

        while (statsIterator.hasNext()) {
            html += "<li>" + statsIterator.next() + "</li>";
        }

        html += "</ul>";

        Iterator<String> keysIterator = keys.iterator();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            html += "<div>";
            html += "<p><b>Push at " + ((CCNotificationsEpoch)headers.get(key)).startDate + "</b></p>";
            html += "<ul>";

            Iterator objIterator = ((ArrayList<Object>)keyLogs.get(key)).iterator();
            while(objIterator.hasNext()) {
                Object obj = objIterator.next();
                if (obj instanceof String) {
                    html += "<li><b>" + (String) obj + "</b></li>";
                }
                else {
                    CCNotificationsLog log = (CCNotificationsLog) obj;
                    html += "<li>" + log.html() + "</li>";
                }
            }
            html += "</ul>";
            html += "</div>";
        }
        html += "</div>";

        return html;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        context = getPreferenceManager().getContext();
        // Creates the screen once here; the logs are read and rendered a single time per
        // preference creation.
        root = getPreferenceManager().createPreferenceScreen(context);

        options = new ArrayList<>();

        initAllOptions();
        populatePreferences(root, context);

        setPreferenceScreen(root);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the activity rebuild its options menu when this screen leaves.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the menu of the current activity so updateOptionsMenu can add the Email item
        // for this screen.
        CanaryCorePanesManager.kPanes().withCurrentActivity(currentActivity -> currentActivity.invalidateOptionsMenu());
        CCActivity activity = (CCActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(fragmentTitle());
            activity.setToolBarTitle(fragmentTitle());
        }
        CCAnalyticsManager.kAnalytics().trackScreen("NotificationLogsFragment", getContext());
    }

    @Override
    public void updateOptionsMenu(Menu menu) {
        // Tapping Email mails the logs computed by the last initAllOptions run.
        MenuItem emailItem = menu.add(Menu.FIRST, Menu.NONE, Menu.NONE, CCLocalizationManager.STR(R.string.Email));
        emailItem.setOnMenuItemClickListener((menuItem) -> {
            didPressEmailButton();
            return true;
        });
        emailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
}
