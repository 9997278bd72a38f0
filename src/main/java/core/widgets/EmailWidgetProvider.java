/*
 * Draws the mail widget from two lists kept in user defaults: account summaries and recent
 * threads. Two custom broadcasts drive it. A full update runs onUpdate, which rebuilds every view
 * and click target for each widget id. A partial update replaces only the accounts line. The
 * thread rows come from rowViews in both cases: on Android 12 and later they are built inline from
 * storedThreads, and before that EmailWidgetService builds them.
 * CCApplication.setupSharedAPIIfNeeded runs before each read of the defaults.
 */
package core.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import core.objects.CCApplication;
import core.shared.CanaryCoreWidgetManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import managers.CanaryCoreUserDefaults;

/**
 * Home-screen widget: a line of account unread counts, compose and inbox buttons, and the latest
 * threads. All of it comes from the user defaults that CanaryCoreWidgetManagerAndroid writes.
 */
public class EmailWidgetProvider extends AppWidgetProvider {

    /**
     * Handled ahead of AppWidgetProvider's own dispatch, so it redraws everything through
     * onUpdate.
     */
    public static final String ACTION_UPDATE = "io.dallelin.android.widget.action.APPWIDGET_UPDATE";
    public static final String ACTION_PARTIAL_UPDATE = "io.dallelin.android.widget.action.WIDGET_PARTIAL_UPDATE";
    /**
     * Key under which each row's fill-in intent carries its thread id, merged into the list's
     * template intent.
     */
    public static final String EXTRA_ITEM = "io.dallelin.android.widget.action.EXTRA_ITEM";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only these two actions are handled here and return early; all others go to super, which
        // dispatches the standard widget broadcasts.
        if (ACTION_UPDATE.equals(action) || ACTION_PARTIAL_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Without ids in the broadcast, every placed instance of this widget is updated.
            if (ids == null) {
                ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, EmailWidgetProvider.class));
            }
            if (ACTION_PARTIAL_UPDATE.equals(action)) {
                // Only the accounts changed, so the thread list stays as it is.
                CCApplication.setupSharedAPIIfNeeded();
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget__emails);
                views.setTextViewText(R.id.test_text, accountsLine());
                // A partial update merges into the views already shown, so the list, buttons and
                // click intents set by onUpdate stay in place.
                appWidgetManager.partiallyUpdateAppWidget(ids, views);
            } else {
                onUpdate(context, appWidgetManager, ids);
            }
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        CCApplication.setupSharedAPIIfNeeded();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget__emails);
            views.setTextViewText(R.id.test_text, accountsLine());

            // Taps start the app at its launcher, which hands the intent on to the mail list's launch
            // actions (MailListActivity.checkLaunchActions).
            Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"), context, MainActivity.class);
            // Request codes 1, 2 and 3 keep the three PendingIntents apart, and
            // FLAG_UPDATE_CURRENT refreshes an existing one with the same code and intent.
            views.setOnClickPendingIntent(R.id.compose, PendingIntent.getActivity(context, 1, compose, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            Intent inbox = new Intent(context, MainActivity.class);
            views.setOnClickPendingIntent(R.id.inbox, PendingIntent.getActivity(context, 2, inbox, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // A row tap opens its thread: each row fills the thread id into this intent.
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setClass(context, MainActivity.class);
            open.setType("message/open");
            // Must be mutable: each row's fill-in intent adds EXTRA_ITEM to this template, and an
            // immutable PendingIntent would not take fill-ins.
            views.setPendingIntentTemplate(R.id.widgetListView, PendingIntent.getActivity(context, 3, open, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RemoteViews.RemoteCollectionItems.Builder items = new RemoteViews.RemoteCollectionItems.Builder();
                List<Map<String, Object>> threads = storedThreads();
                for (int i = 0; i < threads.size(); i++) {
                    // Item ids are list positions, so the third stored thread gets id 2.
                    items.addItem(i, rowViews(context, threads.get(i)));
                }
                // The rows are fixed at this moment, so newer threads appear only when onUpdate
                // runs again.
                views.setRemoteAdapter(R.id.widgetListView, items.build());
            } else {
                // Before Android 12 the rows come from EmailWidgetService.
                Intent service = new Intent(context, EmailWidgetService.class);
                service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent equality ignores extras, so putting the intent's own URI in its data
                // keeps each widget id's service intent distinct.
                service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(R.id.widgetListView, service);
                // Makes the service's factory run onDataSetChanged and reread the stored threads.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetListView);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * One thread row: sender, subject, date, the read mark and the account colour.
     */
    static RemoteViews rowViews(Context context, Map<String, Object> thread) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.view_holder_widget_email);
        row.setTextViewText(R.id.node_title, text(thread.get("sender")));
        row.setTextViewText(R.id.node_subtitle, text(thread.get("subject")));
        row.setTextViewText(R.id.node_time, text(thread.get("date")));
        row.setImageViewResource(R.id.node_read, R.drawable.round_read_24);
        // Only a Boolean true shows the mark. INVISIBLE keeps the icon's space, so rows line up
        // whether read or not.
        row.setViewVisibility(R.id.node_read, Boolean.TRUE.equals(thread.get("isRead")) ? View.VISIBLE : View.INVISIBLE);
        try {
            // parseColor takes forms such as "#RRGGBB", "#AARRGGBB" or a colour name.
            row.setInt(R.id.accountColor, "setBackgroundColor", Color.parseColor(text(thread.get("color"))));
        } catch (IllegalArgumentException e) {
            // A colour that doesn't parse leaves the row uncoloured.
        }
        // A thread without a tid sends an empty string as its id.
        row.setOnClickFillInIntent(R.id.emailWidgetRoot, new Intent().putExtra(EXTRA_ITEM, text(thread.get("tid"))));
        return row;
    }

    /**
     * Each enabled account with its unread count, e.g. "Work 3 · Home 0".
     */
    private static String accountsLine() {
        StringBuilder line = new StringBuilder();
        for (Map<String, Object> account : storedList(CanaryCoreWidgetManagerAndroid.kAccountDefaultsKey)) {
            // The separator goes before every account but the first. No stored accounts gives an
            // empty line.
            if (line.length() > 0) {
                line.append(" · ");
            }
            // A missing field shows as empty text, so an account without an unread value reads
            // "Work ".
            line.append(text(account.get("name"))).append(' ').append(text(account.get("unread")));
        }
        return line.toString();
    }

    /**
     * Also read by EmailWidgetService, so both row paths show the same list.
     */
    static List<Map<String, Object>> storedThreads() {
        return storedList(CanaryCoreWidgetManagerAndroid.kThreadDefaultsKey);
    }

    private static List<Map<String, Object>> storedList(String key) {
        Object stored = CanaryCoreUserDefaults.kDefaults().getObject(key);
        List<Map<String, Object>> list = new ArrayList<>();
        // A missing key or a value that isn't a List gives an empty list. Items that aren't Maps
        // are skipped, so [map, "x", map] yields two rows.
        if (stored instanceof List) {
            for (Object item : (List<?>) stored) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                }
            }
        }
        return list;
    }

    private static String text(Object value) {
        return value != null ? value.toString() : "";
    }
}
