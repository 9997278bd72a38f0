/*
 * Represents a device record synced to the "devices" Firestore collection. currentDevice builds
 * one from preferences and the platform implementation. documentDict stores serializedDict as a
 * JSON string under "data". syncedNew and syncedUpdated parse that string back into a map, build a
 * device from it, and pass the device to the Firestore manager. setDevice must run before anything
 * calls getDevice. Equality and hashing use only deviceID.
 */
package classes;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCFirestoreSyncable;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;

import org.json.JSONObject;

import shared.impls.CCDeviceImplementation;

public class CCDevice extends CCFirestoreSyncable {
    private static Comparator<CCDevice>         mComparator;
    /**
     * Platform implementation that getDevice returns; it is volatile so a value written by
     * setDevice is seen by other threads.
     */
    private static volatile CCDeviceImplementation mDevice;

    public String deviceID;
    public Date lastUpdated;
    public String name;
    public boolean status;

    public CCDevice() { }

    /**
     * lastUpdated is either a date string or a number of seconds. Gson reads numbers into untyped
     * maps as Double, which makes the double cast valid; for example 12.5 becomes 12500 ms. A
     * missing status or lastUpdated throws NullPointerException.
     */
    public CCDevice(ConcurrentHashMap map) {
        deviceID = (String)map.get(documentKey());

        if (map.get("lastUpdated") instanceof String) {
            lastUpdated = new Date(Date.parse((String)map.get("lastUpdated")));
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis((long)((double)map.get("lastUpdated") * 1000));
            lastUpdated = cal.getTime();
        }

        status = (Boolean)map.get("status");
        name = (String)map.get("name");
    }

    /**
     * Contains only the current device.
     */
    public static ArrayList allItems() {
        ArrayList<CCDevice> allItems = new ArrayList<>();
        allItems.add(CCDevice.currentDevice());
        return allItems;
    }

    public static synchronized Comparator<CCDevice> comparator() {
        if (mComparator == null) {
            // Names are compared only when both are non-null. Equal or missing names fall back to
            // deviceID, which must therefore be non-null.
            mComparator = (o1, o2) -> {
                int comparison = 0;
                if (o1.name != null && o2.name != null) {
                    comparison = o1.name.compareTo(o2.name);
                }

                if (comparison != 0) {
                    return comparison;
                }

                return o1.deviceID.compareTo(o2.deviceID);
            };
        }

        return mComparator;
    }

    /**
     * Builds a fresh snapshot on each call, stamped with the current time, with status taken from
     * the sync preference.
     */
    public static CCDevice currentDevice() {
        String uuid = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID);

        CCDevice rc = new CCDevice();
        rc.deviceID = uuid;
        rc.lastUpdated = new Date();
        rc.status = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC);
        rc.name = CCDevice.getDevice().getDeviceName();

        return rc;
    }

    public static String documentCollection() { return "devices"; }

    public static String documentKey() { return "deviceID"; }

    /**
     * Throws until setDevice has supplied a platform implementation.
     */
    public static synchronized CCDeviceImplementation getDevice() {
        if (mDevice == null) {
            throw new RuntimeException("CCDevice's platform is not define!!");
        }

        return mDevice;
    }

    public static String getUniquePsuedoID() {
        return getDevice().getUniquePsuedoID();
    }

    public static synchronized void setDevice(CCDeviceImplementation device) { mDevice = device; }

    public static void syncedDeleted(String documentID) {
        CanaryCoreFirestoreManager.kFirestore().deviceRemoved(documentID);
    }

    public static void syncedNew(ConcurrentHashMap map) {
        Gson parse = new Gson();
        // String.valueOf turns the stored "data" value into JSON text, which Gson parses into a
        // map of the shape written by serializedDict.
        ConcurrentHashMap data = parse.fromJson( String.valueOf( map.get("data") ), ConcurrentHashMap.class);

        CCDevice device = new CCDevice(data);
        CanaryCoreFirestoreManager.kFirestore().deviceAdded(device);
    }

    public static void syncedUpdated(ConcurrentHashMap map) {
        Gson parse = new Gson();
        ConcurrentHashMap data = parse.fromJson( String.valueOf( map.get("data") ), ConcurrentHashMap.class);

        CCDevice device = new CCDevice(data);
        CanaryCoreFirestoreManager.kFirestore().deviceUpdated(device);
    }

    /**
     * Writes the document key under "deviceID" and the payload as JSON under "data", the layout
     * that syncedNew and syncedUpdated read back.
     */
    public ConcurrentHashMap documentDict() {
        ConcurrentHashMap rc = new ConcurrentHashMap();
        CCNullSafety.putMap(rc, documentKey(), documentPath());
        CCNullSafety.putMap(rc, "data", new Gson().toJson( serializedDict() ) );

        return rc;
    }

    public String documentPath() { return deviceID; }

    public boolean equals( @Nullable Object obj ) {
        // Throws NullPointerException if this device's deviceID is null.
        return obj instanceof CCDevice && deviceID.equals(((CCDevice)obj).deviceID);
    }

    public JSONObject getIpcData() {
        String seenDescription = CanaryCoreUtilitiesManager.kUtils().seenDescription(lastUpdated);
        String detailLabel;

        // This device is recognized by comparing its id with the stored device id. Otherwise the
        // label uses the seen description, or "now" when that description is empty.
        if (CCNullSafety.nullSafeEquals(CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID), deviceID)) {
            detailLabel = "This device";
        } else if (seenDescription != null && seenDescription.length() > 0) {
            detailLabel = "Last updated " + seenDescription + " ago";
        } else {
            detailLabel = "Last updated now";
        }

        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("detailLabel", detailLabel);

        return obj;
    }

    public int hashCode() {
        // The hash comes only from deviceID, which keeps it consistent with equals.
        return ("CCDevice|" + deviceID).hashCode();
    }

    public ConcurrentHashMap serializedDict() {
        ConcurrentHashMap rc = new ConcurrentHashMap();
        rc.put("deviceID", deviceID);
        // Stored as fractional seconds, the inverse of the constructor's ×1000; for example 12500
        // ms becomes 12.5.
        rc.put("lastUpdated", lastUpdated.getTime()/1000.0);
        rc.put("status", status);
        // A null name is written as an empty string.
        rc.put("name", CCNullSafety.ifNullThenDefault(name, ""));

        return rc;
    }

    public String toString() {
        return "[CCDevice] Id: " + deviceID + ", Updated: " + lastUpdated + ", Status: " + status;
    }
}
