/*
 * Models one device entry read from a JSON record and turns it back into JSON for display. The
 * constructor copies the record's fields. comparator() orders devices with the most recently seen
 * first. displayName(), icon() and iconForWindows() map the lowercase type string to a label or an
 * icon name. jsonObject() combines those mappings with the stored device ID to flag the entry for
 * this installation, while currentDevice() builds the record that describes this installation
 * itself.
 */
package objects;

import classes.CCDevice;

import java.util.Comparator;

import managers.preferences.CanaryCorePreferencesManager;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCPurchaseDevice {
    /**
     * Built once on the first comparator() call and then reused under the class lock.
     */
    private static Comparator<CCPurchaseDevice> mComparator;

    public boolean isActive;
    public long firstSeen;
    public long lastSeen;
    public String deviceId;
    public String location;
    public String name;
    public String platform;
    public String type;

    /**
     * Maps JSON keys to fields: "id" to deviceId, "active" to isActive, and
     * "first_seen"/"last_seen" to the two timestamps.
     */
    public CCPurchaseDevice(JSONObject jsonObject) {
        this.deviceId = CCNullSafety.getJSONString(jsonObject, "id");
        this.name = CCNullSafety.getJSONString(jsonObject, "name");
        this.platform = CCNullSafety.getJSONString(jsonObject, "platform");
        this.type = CCNullSafety.getJSONString(jsonObject, "type");
        this.location = CCNullSafety.getJSONString(jsonObject, "location");
        this.isActive = CCNullSafety.getJSONBool(jsonObject, "active");
        this.firstSeen = CCNullSafety.getJSONLong(jsonObject, "first_seen");
        this.lastSeen = CCNullSafety.getJSONLong(jsonObject, "last_seen");
    }

    /**
     * The cached comparator sorts by lastSeen ascending, and each call returns its reverse, so a
     * device with lastSeen 200 sorts before one with 100.
     */
    public static synchronized Comparator<CCPurchaseDevice> comparator() {
        if (mComparator == null) {
            mComparator = Comparator.comparingLong(d -> d.lastSeen);
        }
        return mComparator.reversed();
    }

    /**
     * Any platform other than ANDROID is reported as "windows", and the same value is written to
     * both "platform" and "type".
     */
    public static JSONObject currentDevice() {
        JSONObject json = new JSONObject();
        CCNullSafety.putInJSONObject(json, "id", CanaryCorePreferencesManager.kPreferences().deviceID());
        CCNullSafety.putInJSONObject(json, "name", CCDevice.getDevice().getDeviceName());

        if (CanaryCorePreferencesManager.platformType == CCPlatformType.ANDROID) {
            CCNullSafety.putInJSONObject(json, "platform", "android");
            CCNullSafety.putInJSONObject(json, "type", "android");
        } else {
            CCNullSafety.putInJSONObject(json, "platform", "windows");
            CCNullSafety.putInJSONObject(json, "type", "windows");
        }

        return json;
    }

    /**
     * Both "macbook" and "imac" show as "MacOS". A null, empty or unrecognised type yields an
     * empty label.
     */
    public String displayName() {
        if (CCNullSafety.nullOrEmpty(this.type)) {
            return "";
        }
        return this.type.equals("ios") ? "iPhone"
                : this.type.equals("ipad") ? "iPad"
                : this.type.equals("macbook") ? "MacOS"
                : this.type.equals("imac") ? "MacOS"
                : this.type.equals("android") ? "Android"
                : this.type.equals("windows") ? "Windows" : "";
    }

    @Override
    public boolean equals(Object obj) {
        // Two devices are equal when their deviceId strings match, whatever their other fields
        // hold.
        if (obj instanceof CCPurchaseDevice) {
            return this.deviceId.equals(((CCPurchaseDevice) obj).deviceId);
        }
        return super.equals(obj);
    }

    /**
     * A "windows" device reuses the macbook icon. A null, empty or unknown type falls back to
     * "b-ios".
     */
    public String icon() {
        if (CCNullSafety.nullOrEmpty(this.type)) {
            return "b-ios";
        }
        return this.type.equals("ios") ? "b-ios"
                : this.type.equals("android") ? "b-android"
                : this.type.equals("ipad") ? "b-ipad"
                : this.type.equals("macbook")
                || this.type.equals("windows") ? "b-macbook"
                : this.type.equals("imac") ? "b-imac" : "b-ios";
    }

    /**
     * Differs from icon() in that "android" also maps to the b_ios drawable.
     */
    public DrawableNames iconForWindows() {
        if (CCNullSafety.nullOrEmpty(this.type)) {
            return DrawableNames.b_ios;
        }
        return this.type.equals("ios")
                || this.type.equals("android") ? DrawableNames.b_ios
                : this.type.equals("ipad") ? DrawableNames.b_ipad
                : this.type.equals("macbook")
                || this.type.equals("windows") ? DrawableNames.b_macbook
                : this.type.equals("imac") ? DrawableNames.b_imac : DrawableNames.b_ios;
    }

    /**
     * The title joins the label and the name, so type "ipad" with name "Kitchen" gives "iPad |
     * Kitchen". isCurrentDevice compares deviceId with the device ID stored in preferences. A
     * location that is null or the literal text "null" is written as an empty string.
     */
    public String jsonObject() {
        String currentDevice = CanaryCorePreferencesManager.kPreferences()
                .stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID);
        JSONObject json = new JSONObject();
        CCNullSafety.putInJSONObject(json, "icon", icon());
        CCNullSafety.putInJSONObject(json, "name", this.name);
        CCNullSafety.putInJSONObject(json, "title", displayName() + " | " + this.name);
        CCNullSafety.putInJSONObject(json, "deviceId", this.deviceId);
        CCNullSafety.putInJSONObject(json, "isCurrentDevice", Boolean.valueOf(this.deviceId.equals(currentDevice)));
        CCNullSafety.putInJSONObject(json, "location", this.location == null
                || this.location.equals("null") ? "" : this.location);
        CCNullSafety.putInJSONObject(json, "last_seen", Long.valueOf(this.lastSeen));
        return json.toString();
    }

    @Override
    public String toString() {
        return "[PurchaseDevice] ID: " + this.deviceId +
                ", Name: " + this.name +
                ", Platform: " + this.platform +
                ", Type: " + this.type +
                ", Location: " + this.location +
                ", IsActive: " + (this.isActive ? "YES" : "NO") +
                ", FirstSeen: " + this.firstSeen +
                ", LastSeen: " + this.lastSeen;
    }
}
