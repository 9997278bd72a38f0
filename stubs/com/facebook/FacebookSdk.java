// Stand-in for the Facebook SDK core (com.facebook.android:facebook-core): a plain stand-in. The real SDK refuses
// to start without an app id and client token in the manifest and sends events over the network; this one sends nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    public static void sdkInitialize(Context context) {
    }
}
