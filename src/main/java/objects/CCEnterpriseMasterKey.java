/*
 * Wraps an enterprise master key from JSON: its armored text, key ID, primary and listed email
 * addresses and expiry, and parses the armored text into keys through the PGP manager. objectId
 * returns the "id" field, so pk is built from the key ID.
 */
package objects;

import java.util.ArrayList;
import java.util.Date;

import managers.pgp.CanaryCorePGPManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CCEnterpriseMasterKey extends CCEnterpriseObject {

    public CCEnterpriseMasterKey(final JSONObject json) {
        super(json);
    }

    // JSON ACCESSORS --------------------------------------------------------------------------------------

    public String armored() {
        return CCNullSafety.getJSONString(this.json, "armored");
    }

    public ArrayList emails() {
        final JSONArray jsonArray = CCNullSafety.getJSONArray(this.json, "emails");
        final ArrayList out = CCNullSafety.newList();
        // A missing "emails" array yields an empty list, never null.
        if (jsonArray == null) return out;

        for (int x = 0; x < jsonArray.length(); x++) out.add(jsonArray.get(x));
        return out;
    }

    public Date expiry() {
        final Long timestamp = CCNullSafety.getJSONLong(this.json, "expiry");
        // 0 means no expiry; any other value is divided by 1000 and the result used as epoch
        // milliseconds.
        if (timestamp == 0) return null;
        return new Date(timestamp / 1000);
    }

    public ArrayList imports() {
        if (this.armored() == null) return CCNullSafety.newList();
        // The armored text is turned into bytes with the platform default charset before parsing;
        // without armored text an empty list is returned.
        return CanaryCorePGPManager.kPGP().keysFromData(this.armored().getBytes());
    }

    public String keyId() {
        return CCNullSafety.getJSONString(this.json, "id");
    }

    @Override
    public String objectId() {
        return this.keyId();
    }

    /**
     * Reads the same "primary_email" field as primaryEmail.
     */
    public String primaryEMail() {
        return CCNullSafety.getJSONString(this.json, "primary_email");
    }

    public String primaryEmail() {
        return CCNullSafety.getJSONString(this.json, "primary_email");
    }
}
