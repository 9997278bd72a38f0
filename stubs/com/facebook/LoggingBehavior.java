// Stand-in for the Facebook SDK core (com.facebook.android:facebook-core): what the SDK logs.
package com.facebook;

public enum LoggingBehavior { APP_EVENTS }
