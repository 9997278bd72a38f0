/*
 * Supplies the widget's thread rows through a RemoteViewsFactory. The factory reloads the stored
 * thread list on each data change and builds every row with EmailWidgetProvider.rowViews, so these
 * rows match the inline ones.
 */
package core.widgets;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import core.objects.CCApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves the widget's thread rows before Android 12, where a widget list needs a service.
 */
public class EmailWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call gets a new factory whose list stays empty until onDataSetChanged fills it.
        return new ThreadsFactory(getApplicationContext());
    }

    private static class ThreadsFactory implements RemoteViewsFactory {
        private final Context context;
        /**
         * Starts empty, so getCount is 0 before the first load.
         */
        private List<Map<String, Object>> threads = new ArrayList<>();

        ThreadsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            CCApplication.setupSharedAPIIfNeeded();
            // Replaces the whole list, so getCount and getViewAt always read the same snapshot.
            threads = EmailWidgetProvider.storedThreads();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return threads.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            return EmailWidgetProvider.rowViews(context, threads.get(position));
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are only positions, so the host can't match rows across reloads by id.
            return false;
        }
    }
}
