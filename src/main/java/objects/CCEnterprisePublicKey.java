/*
 * Wraps an enterprise public key from JSON: armored text, key ID, MD5 value, primary and listed
 * email addresses and expiry, and parses the armored text into keys through the PGP manager.
 * objectId returns "id", so pk is built from the key ID.
 */
package objects;

import java.util.ArrayList;
import java.util.Date;

import managers.pgp.CanaryCorePGPManager;

import org.json.JSONObject;

public class CCEnterprisePublicKey extends CCEnterpriseObject {

    public CCEnterprisePublicKey(final JSONObject json) {
        super(json);
    }

    // JSON ACCESSORS --------------------------------------------------------------------------------------

    public String armored() {
        return CCNullSafety.getJSONString(this.json, "armored");
    }

    public ArrayList emails() {
        if (CCNullSafety.getObjectFromJSON(this.json, "emails") != null) {
            // The stored value must already be an ArrayList for this cast; an absent value gives
            // an empty list instead.
            return (ArrayList) CCNullSafety.getObjectFromJSON(this.json, "emails");
        }
        return CCNullSafety.newList();
    }

    public Date expiry() {
        final Long timestamp = CCNullSafety.getJSONLong(this.json, "expiry");
        if (timestamp == 0) return null;
        // 0 means no expiry; other values are divided by 1000 and used as epoch milliseconds, as
        // in the master key.
        return new Date(timestamp / 1000);
    }

    public ArrayList imports() {
        if (this.armored() == null) return CCNullSafety.newList();
        // Without armored text an empty list is returned; otherwise the text's bytes in the
        // platform default charset are parsed.
        return CanaryCorePGPManager.kPGP().keysFromData(this.armored().getBytes());
    }

    public String keyId() {
        return CCNullSafety.getJSONString(this.json, "id");
    }

    public String md5() {
        return CCNullSafety.getJSONString(this.json, "md5");
    }

    @Override
    public String objectId() {
        return this.keyId();
    }

    public String primaryEmail() {
        return CCNullSafety.getJSONString(this.json, "primary_email");
    }
}
