/*
 * Forwards main-thread checks and task posting to a platform handler set with setHandler; every
 * method, including the setter, is static synchronized, so they share the CCHandler class lock.
 */
package shared;

import shared.impls.CCHandlerImplementation;

// CCHandler is used to dispatch commands
public class CCHandler {
    private static CCHandlerImplementation mHandler;

    /**
     * Throws until setHandler has installed a handler, so posting before setup fails immediately.
     */
    private static synchronized CCHandlerImplementation getHandler() {
        if (mHandler == null) {
            throw new RuntimeException("CCHandler has not been initialized for the platform");
        }

        return mHandler;
    }

    public static synchronized boolean isOnMainThread() {
        return getHandler().isOnMainThread();
    }

    public static synchronized void post(Runnable task) {
        getHandler().post(task);
    }

    public static synchronized void postDelayed(Runnable task, long delay) {
        getHandler().postDelayed(task, delay);
    }

    public static synchronized void setHandler(CCHandlerImplementation handler) {
        mHandler = handler;
    }
}
