/*
 * Hands each shared-core log call straight to android.util.Log with the same tag, message and
 * throwable, and returns Log's result, the number of bytes written.
 */
package core.shared;

import android.util.Log;

import shared.impls.CCLoggerImplementation;

/**
 * Writes the shared code's log lines to Android's log.
 */
public class CCLoggerAndroid extends CCLoggerImplementation {
    /**
     * The d, e, i, v and w overloads map one to one onto Log's debug, error, info, verbose and
     * warning calls.
     */
    @Override
    public int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        return Log.d(tag, msg, tr);
    }

    @Override
    public int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    @Override
    public int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }

    @Override
    public int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    @Override
    public int v(String tag, String msg, Throwable tr) {
        return Log.v(tag, msg, tr);
    }

    @Override
    public int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        return Log.w(tag, msg, tr);
    }

    /**
     * Warning with only a throwable: Log writes its stack trace under the tag.
     */
    @Override
    public int w(String tag, Throwable tr) {
        return Log.w(tag, tr);
    }
}
