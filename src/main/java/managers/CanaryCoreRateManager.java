/*
 * Lazily obtains the rating implementation from the factory under the key "kRating" and caches it
 * in a volatile field, so every kRating() caller shares one instance.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCRateManagerImplementation;

public class CanaryCoreRateManager {
   private static volatile CCRateManagerImplementation mInstance = null;

   private static CCRateManagerImplementation getInstance() {
      if (mInstance == null) {
         synchronized (CCRateManagerImplementation.class) {
            if (mInstance == null) mInstance = (CCRateManagerImplementation)CCFactoryManager.kFactory().getInstance("kRating");
         }
      }

      return mInstance;
   }

   public static CCRateManagerImplementation kRating() {
      return getInstance();
   }
}
