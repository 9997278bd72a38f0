/*
 * Listener told when a container entry changes and when login completes.
 */
package managers.firebase;

import java.util.Map;

public interface CanaryCoreFirebaseDelegate {
    void firebaseDidModifyContainer(String containerName, String key, Map data);
    void firebaseDidLogin();
}
