/*
 * Adds an overload that receives a whole container's rows as a sorted concurrent map.
 */
package managers.firebase;

import java.util.concurrent.ConcurrentSkipListMap;

public interface CanaryCoreFirebaseDelegateExtended extends CanaryCoreFirebaseDelegate {
    void firebaseDidModifyContainer(String containerName, ConcurrentSkipListMap rows);
}
