/*
 * Wraps a device record from JSON with its ID, name and last update time, and treats two devices
 * as equal when their names match.
 */
package objects;

import java.util.Date;

import org.json.JSONObject;

public class CCEnterpriseDevice extends CCEnterpriseObject {

    public CCEnterpriseDevice(final JSONObject json) {
        super(json);
    }

    public int compare(final CCEnterpriseDevice device) {
        // Returns 0 only for a non-null name equal to the other's; every other case, including two
        // null names, gives 1, so this is an equality test, not an ordering.
        if (this.name() != null && this.name().equals(device.name())) return 0;
        return 1;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof CCEnterpriseDevice)) return false;
        return this.compare((CCEnterpriseDevice) other) == 0;
    }

    // JSON ACCESSORS --------------------------------------------------------------------------------------

    public String deviceID() {
        return CCNullSafety.getJSONString(this.json, "deviceID");
    }

    public Date lastUpdated() {
        final Long timestamp = CCNullSafety.getJSONLong(this.json, "lastUpdated");
        // lastUpdated is in seconds; 0 means unknown and gives null, otherwise 10 becomes 10000
        // milliseconds.
        if (timestamp == 0) return null;
        return new Date(timestamp * 1000);
    }

    public String name() {
        return CCNullSafety.getJSONString(this.json, "name");
    }
}
