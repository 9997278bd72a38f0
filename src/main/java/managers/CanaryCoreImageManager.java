/*
 * Lazily gets the image manager implementation from the shared factory under the key "kImages" and
 * keeps it for later calls.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCImageManagerImplementation;

  public class CanaryCoreImageManager
  {

    private static volatile CCImageManagerImplementation mImageManager = null;

    private static CCImageManagerImplementation getInstance() {
      if(mImageManager == null) {
        synchronized (CCImageManagerImplementation.class) {
          if(mImageManager == null) {
            // If the factory returns null the field stays null and the next call asks again; a
            // non-matching type fails the cast.
            mImageManager = (CCImageManagerImplementation) CCFactoryManager.kFactory().getInstance("kImages");
          }
        }
      }
      return mImageManager;
    }

    public static CCImageManagerImplementation kImages() {
      return getInstance();
    }
  }
