/*
 * Looks up public keys for one user through the enterprise manager, but only while that manager
 * reports being authenticated, and passes the outcome to the task's completion blocks. With
 * autoImport set, each returned key ring becomes the user's default key and the batch is saved
 * before completion.
 */
package managers.pgp.task;

import managers.CanaryCoreEnterpriseManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;

public class CCPGPFetchTask extends CCTask {
    public boolean autoImport;
    public String user;

    public CCPGPFetchTask(String user, boolean autoImport) {
        this.user = user;
        this.autoImport = autoImport;
    }

    @Override
    public String key() {
        String user = this.user;
        // Lowercasing makes the key case-insensitive, so fetches for "Bob" and "bob" merge into
        // one queue entry; a null user gives a null key.
        return user != null ? "Fetch_" + user.toLowerCase() : null;
    }

    @Override
    public Runnable run() {
        return () -> {
            if (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
                CanaryCoreEnterpriseManager.kEnterprise().findPublicKeys(this.user, (keys, error) -> {
                    if (keys != null && error == null) {
                        if (this.autoImport) {
                            for (CCPGPKeyRing keyRing : keys) {
                                CanaryCorePGPManager.kPGP().setDefaultKeyID(keyRing.getKeyId(), this.user);
                            }
                            CanaryCoreEnterpriseManager.kEnterprise().savePublicKeys(keys);
                        }
                        complete(true, null, keys);
                        return;
                    }
                    // A failed lookup still completes with success true but no data; the
                    // unauthenticated path is the only one that reports false.
                    complete(true, null, null);
                });
            } else {
                complete(false, null, null);
            }
        };
    }
}
