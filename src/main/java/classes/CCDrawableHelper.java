/*
 * Static holder for the platform's drawable helper; roundedImage delegates to it, and it throws
 * until setDrawableHelper has run.
 */
package classes;

import shared.impls.CCDrawableHelperImplementation;

public class CCDrawableHelper {
    /**
     * Volatile so that a helper set on one thread is visible to callers on other threads.
     */
    private static volatile CCDrawableHelperImplementation mDrawableHelper;

    public static CCDrawableHelperImplementation getDrawableHelper() {
        if (mDrawableHelper == null) {
            throw new RuntimeException("DrawableHelper's platform not define!!");
        }

        return mDrawableHelper;
    }

    public static byte[] roundedImage(byte[] input) { return getDrawableHelper().roundedImage(input); }

    public static synchronized void setDrawableHelper(CCDrawableHelperImplementation helper) { mDrawableHelper = helper; }
}
