/*
 * Returns one platform image saver, fetched lazily from the factory under the key kImageSaver;
 * setImageSaver can replace it.
 */
package classes;

import shared.CCFactoryManager;
import shared.CCImageSaverImplementation;

public class CCImageSaver {

    private static volatile CCImageSaverImplementation mImageSaver = null;

    private static CCImageSaverImplementation getInstance() {

        // Double-checked locking on the volatile field creates it at most once when threads race.
        if(mImageSaver == null) {
            synchronized (CCImageSaverImplementation.class) {
                if (mImageSaver == null) {
                    mImageSaver = (CCImageSaverImplementation)CCFactoryManager.kFactory().getInstance("kImageSaver");

                }
            }
        }
        return mImageSaver;
    }

    public static CCImageSaverImplementation kImageSaver() {
        return CCImageSaver.getInstance();
    }

    synchronized public static void setImageSaver(CCImageSaverImplementation instance){
        mImageSaver = instance;
    }
}
