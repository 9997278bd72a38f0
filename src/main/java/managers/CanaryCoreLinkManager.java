/*
 * Lazily gets the link manager implementation from the shared factory under the key "kLink" and
 * caches it for every caller.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCLinkManagerImplementation;

  public class CanaryCoreLinkManager
  {

    private static volatile CCLinkManagerImplementation mInstance = null;

    private static CCLinkManagerImplementation getInstance() {
      if(mInstance == null) {
        synchronized (CCLinkManagerImplementation.class) {
          if(mInstance == null) {
            // A null factory result leaves the field unset, so later calls retry; a different type
            // fails this cast.
            mInstance = (CCLinkManagerImplementation) CCFactoryManager.kFactory().getInstance("kLink");
          }
        }
      }
      return mInstance;
    }

    public static CCLinkManagerImplementation kLinks() {
      return getInstance();
    }
  }
