/*
 * Posts one key ring's armored public key to a keyserver's /pks/add path and completes with the
 * network response.
 */
package managers.pgp.task;

import java.util.HashMap;

import managers.CanaryCoreNetworkManager;
import managers.pgp.objects.CCPGPKeyRing;

import shared.CCLog;

public class CCPGPUploadTask extends CCTask {
    CCPGPKeyRing keyRing;
    String url;

    public CCPGPUploadTask(CCPGPKeyRing keyRing, String url) {
        this.keyRing = keyRing;
        this.url = url;
    }

    @Override
    public String key() {
        // The key holds only the key ID, so queued uploads of the same key ring merge into one
        // task even if their urls differ.
        return "Upload_" + this.keyRing.getKeyId();
    }

    @Override
    public Runnable run() {
        return () -> {
            String encoded = this.keyRing.getPublicArmored();

            // A null url falls back to a default public keyserver; otherwise "/pks/add" is
            // appended as is, so a base "x" becomes "x/pks/add".
            String urlPath = this.url != null ? this.url + "/pks/add" : "https://keys.openpgp.org/pks/add";
            HashMap<String, Object> params = new HashMap<>();
            params.put("keytext", encoded);

            CanaryCoreNetworkManager.kNetwork().postForm(params, urlPath, 0, (error, data) -> {

                CCLog.d("[PGPUpload]", "PGP Response: " + data + error);
                // Success here means only that the post returned no error.
                complete(error == null, error, data);
            });
        };
    }
}
