// Stand-in for Firebase core (com.google.firebase:firebase-common): named apps and their options, kept for the process.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final Context context;
    private final FirebaseOptions options;
    private final String name;

    private FirebaseApp(Context context, FirebaseOptions options, String name) {
        this.context = context;
        this.options = options;
        this.name = name;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options, name);
            apps.put(name, app);
            return app;
        }
    }

    /** The library's init provider sets up the default app at process start; here it is set up on first use. */
    public static FirebaseApp getInstance() {
        synchronized (apps) {
            FirebaseApp app = apps.get(DEFAULT_APP_NAME);
            if (app == null) {
                app = new FirebaseApp(ActivityThread.currentApplication(), new FirebaseOptions.Builder().build(), DEFAULT_APP_NAME);
                apps.put(DEFAULT_APP_NAME, app);
            }
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        if (DEFAULT_APP_NAME.equals(name)) {
            return getInstance();
        }
        synchronized (apps) {
            FirebaseApp app = apps.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }

    /** Apps with the same project id reach the same backend data; an app without one has its own. */
    public String projectKey() {
        return options.getProjectId() != null ? options.getProjectId() : name;
    }
}
