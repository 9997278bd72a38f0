/*
 * Base for objects synced as documents: subclasses must supply documentDict and documentPath,
 * while the static hooks for listing items, naming collection and key, and handling remote
 * deletes, inserts and updates return null or do nothing here.
 */
package managers.blocks;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CCFirestoreSyncable {
    public static ArrayList allItems() {
        return null;
    }

    public static String documentCollection() {
        return null;
    }

    public static String documentKey() {
        return null;
    }

    public static void syncedDeleted(String arg0) {

    }

    public static void syncedNew(ConcurrentHashMap arg0) {

    }

    public static void syncedUpdated(ConcurrentHashMap arg0) {

    }

    public abstract  ConcurrentHashMap documentDict();
    public abstract String documentPath();

}
