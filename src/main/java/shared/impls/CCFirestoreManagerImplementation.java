/*
 * Syncs user items and device records with a Firestore backend, and fetches read receipts over
 * HTTP. validate() drives the lifecycle. When the sync preference is on and authentication has
 * finished, it runs setup(). setup() fetches the device list, passes it to validateDevices() to
 * choose a replace, merge, synchronize or prompt path, then attaches listeners through
 * setupListeners(). When sync is off, unsetup() detaches them. The "data" field of synced
 * dictionaries is encrypted and decrypted with a password read from the persistent keychain, and
 * registered delegates receive user-root updates through notifyAllManagersWithDict().
 */
package shared.impls;

import async.SerialExecutor;

import classes.CCDevice;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreAutoRecipientManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCFireStoreCompletionBlock;
import managers.blocks.CCFireStoreImportBlock;
import managers.blocks.CCFirestoreSyncable;
import managers.blocks.CCPurgeFilesSuccessBlock;
import managers.blocks.CCReadReceiptsCompletionBlock;
import managers.blocks.CCTemplateAttachmentDownloadBlock;
import managers.blocks.DevicesWithCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCAlias;
import objects.CCAutoRecipient;
import objects.CCNullSafety;
import objects.CCPersistentKeyChain;
import objects.CCSession;
import objects.CCSignature;
import objects.CCTemplate;
import objects.CCTrackedObject;
import objects.WeakValueHashTable;

import org.json.JSONException;
import org.json.JSONObject;

import shared.CCLinkSession;
import shared.CCLog;
import shared.impls.blocks.CCFirestoreDelegate;

public abstract class CCFirestoreManagerImplementation
{
    /**
     * Read together with isAuthenticating in validate() to decide between going straight to
     * setup() and calling authenticate() first.
     */
    public boolean hasAuthenticated;
    protected boolean isAuthenticating;
    /**
     * 31 days in milliseconds: 31 * 24 * 3600 * 1000 = 2,678,400,000. That exceeds the int range,
     * which is why the first factor is a long literal. validateDevices() passes devices older than
     * this to deletedItem().
     */
    protected final long kDeviceCutoff =  31L * 24 * 3600 * 1000; // Last 1 month only
    /**
     * Each of these item types gets one listener in setupListeners() and loses it in unsetup();
     * CCDevice is handled separately after each loop.
     */
    public Class[] kSyncableClasses =  new Class[]{CCSession.class, CCTemplate.class, CCSignature.class, CCAlias.class, CCAutoRecipient.class};
    protected static final String kFirestoreAppID = "YOUR_FIRESTORE_APP_ID";
    protected static final String kFirestoreBucket = "firestore-bucket.example";
    protected static final String kFirestoreDBURL = "https://firestore-db.example";
    protected static final String kFirestoreGCMSenderId = "YOUR_GCM_SENDER_ID";
    protected static final String kFirestoreProjectID = "YOUR_FIRESTORE_PROJECT_ID";
    /**
     * Kept in encoded form; kFirestoreApiKey() returns it only after passing it through the
     * utilities decode call.
     */
    private static final String kFirestoreApiKey = "QUo3GKM9NKkotv8QM6laxETjNE2PSYZ0Z3amMpFzG93XQiZ6fy1T";
    protected ConcurrentHashMap listeners =  new ConcurrentHashMap();
    /**
     * Receivers of user-root updates, filled by registerDelegate() and walked by
     * notifyAllManagersWithDict().
     */
    protected WeakValueHashTable<CCFirestoreDelegate> delegates =  new WeakValueHashTable();
    protected ConcurrentHashMap userRootDictionary =  new ConcurrentHashMap();
    protected ConcurrentHashMap receiptsCache =  new ConcurrentHashMap();
    /**
     * Device records keyed by deviceID. validateDevices() clears and refills this map, and
     * deviceAdded, deviceUpdated and deviceRemoved keep it current afterwards.
     */
    protected ConcurrentHashMap<String, CCDevice> allDevices =  new ConcurrentHashMap();
    protected SerialExecutor firestoreQueue;
    /**
     * Keychain keys for the sync password and username, read by firebasePassword() and
     * firebaseUsername().
     */
    public static String Firpass = "firpass";
    public static String Firuser = "firuser";
    protected CCPersistentKeyChain persistentKeychain;

    /**
     * The keychain has to exist before any encrypt or decrypt call reads firebasePassword().
     * setupDelegate() registers the auto-recipient manager as a delegate during construction.
     */
    protected CCFirestoreManagerImplementation()
    {
        persistentKeychain = new CCPersistentKeyChain();
        firestoreQueue = new SerialExecutor("io.mailapp.firestore");
        setupDelegate();
    }

    /**
     * Copies only the numeric entries of a JSON object into a map of Long values; a key whose
     * lookup throws, or whose value is any other type, is dropped. For example {"a": 5, "c": "x"}
     * yields {a=5}, and a Double value of 2.9 would be stored as 2.
     */
    public static ConcurrentHashMap<String, Long> jsonObjectToConcurrentHashMap(JSONObject json)
    {
        ConcurrentHashMap map = new ConcurrentHashMap();

        Iterator iterator = json.keys();
        for(; iterator.hasNext();)
        {
            String strKey = (String)iterator.next();
            Object object;
            try {
                object = json.get(strKey);
            } catch (JSONException e) {
                CCLog.d("[Firestore]", e.toString());
                object = null;
            }

            // Type as long values of 1496786751M get converted to Integers and not Long
            if(object instanceof Integer) {
                object = ((Integer) object).longValue();
            }

            // Doubles are truncated to Long
            if(object instanceof  Double) {
                object = ((Double)object).longValue();
            }

            if(object instanceof  Long) {
                map.put(strKey, ((Long)object).longValue());
            }
        }

        return map;
    }

    public void addListenerForClass(Class classType) {
        throw new RuntimeException("Stub!!");
    }
    public void addReadReceiptListenerForSession(String uid) {
        throw new RuntimeException("Stub!!");
    }
    public void authenticate() {
        throw new RuntimeException("Stub!!");
    }
    public void createdItem(CCFirestoreSyncable item) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Keyed with firebasePassword(), the same value the encrypt methods use, so both directions
     * depend on the password currently stored in the keychain.
     */
    public byte[] decryptAttachmentDataForFirestore(byte[] data) {
        return persistentKeychain.decryptWithPass(data, firebasePassword());
    }

    public Object decryptDataForFirestore(Object data) {
        return persistentKeychain.decryptWithPass(data, firebasePassword());
    }

    /**
     * Returns a new map in which only the "data" entry is decrypted and every other entry is
     * copied unchanged; the input map is not altered.
     */
    public ConcurrentHashMap decryptDict(Map item) {
        ConcurrentHashMap newHash =  new ConcurrentHashMap();
        Iterator iterator = item.keySet().iterator();
        for(; iterator.hasNext();)
        {
          Object objKey = iterator.next();
          if(objKey.equals("data"))
              CCNullSafety.putMap(newHash, objKey, this.decryptDataForFirestore(item.get(objKey)));
          else
              newHash.put(objKey, item.get(objKey));
        }
        return newHash;
    }

    /**
     * Reads the layout in which every field is a map holding its value under "stringValue" or
     * "bytesValue", so each value must be a Map for the casts to succeed. "data" is decrypted from
     * "stringValue" when that is present, otherwise from "bytesValue"; other fields are unwrapped
     * to their "stringValue". Example: {data: {bytesValue: X}, uid: {stringValue: "u1"}} becomes
     * {data: decrypt(X), uid: "u1"}.
     */
    public ConcurrentHashMap decryptDictForJson(Map item) {
        ConcurrentHashMap newHash =  new ConcurrentHashMap();
        Iterator iterator = item.keySet().iterator();
        for(; iterator.hasNext();)
        {
            Object objKey = iterator.next();
            if(objKey.equals("data"))
            {
                if(((Map) item.get(objKey)).get("stringValue") != null){
                    CCNullSafety.putMap(newHash, objKey, this.decryptDataForFirestore(((Map) item.get(objKey)).get("stringValue")));
                }
                else{
                    CCNullSafety.putMap(newHash, objKey, this.decryptDataForFirestore(((Map) item.get(objKey)).get("bytesValue")));
                }
            }
            else
                newHash.put(objKey, ((Map) item.get(objKey)).get("stringValue"));
        }
        return newHash;
    }

    public void deletedItem(CCFirestoreSyncable item) {
        throw new RuntimeException("Stub!!");
    }
    /**
     * Insert-or-replace by deviceID, so adding a known device acts as an update.
     */
    public void deviceAdded(CCDevice device) {
        CCNullSafety.putMap(allDevices, device.deviceID, device);
    }
    public void deviceRemoved(String deviceID) {
        CCNullSafety.removeMap(allDevices, deviceID);
    }
    public void deviceUpdated(CCDevice device) {
        CCNullSafety.putMap(allDevices, device.deviceID, device);
    }
    /**
     * Returns a new list of the known devices that have a non-empty name and status true, ordered
     * by CCDevice.comparator(); allDevices itself is not reordered.
     */
    public ArrayList<CCDevice> devices() {
        ArrayList<CCDevice> deviceArray =  new ArrayList();

        for(CCDevice device : allDevices.values()) {
            if(device.name != null && device.name.length() > 0 && device.status)
            {
                deviceArray.add(device);
            }
        }
        deviceArray.sort(CCDevice.comparator());
        return deviceArray;
    }
    /**
     * Gets the collection name by invoking the class's static documentCollection method through
     * CCNullSafety.invokeStaticMethod.
     */
    protected String documentCollection(Class classType) {
        return CCNullSafety.invokeStaticMethod(classType, "documentCollection", null);
    }

    public void downloadAttachmentsForTemplateWithUid(String templateUID, ArrayList attachments, CCTemplateAttachmentDownloadBlock callback) {
        throw new RuntimeException("Stub!!");
    }

    public byte[] encryptAttachmentDataForFirestore(byte[] data) {
        return persistentKeychain.encryptWithPass(data, firebasePassword());
    }

    public Object encryptDataForFirestore(String data) {
        return persistentKeychain.encryptWithPass(data, firebasePassword());
    }

    /**
     * Mirror of decryptDict(): "data" is turned into text with String.valueOf and then encrypted,
     * and other entries are copied. String.valueOf maps a null "data" value to the four-letter
     * text "null", and that text is what gets encrypted.
     */
    public ConcurrentHashMap encryptDict(Map item) {
        ConcurrentHashMap retVal = new ConcurrentHashMap();
        Object object;

        Iterator iterator;
        for(iterator = item.keySet().iterator(); iterator.hasNext();){
            object = iterator.next();
            if(object.equals("data")) {
                retVal.put(object, encryptDataForFirestore(String.valueOf(item.get(object))));
            } else {
                retVal.put(object, item.get(object));
            }
        }
        return retVal;
    }
    /**
     * Wraps every value as {"stringValue": ...}, the layout decryptDictForJson() reads back; only
     * "data" is encrypted before wrapping.
     */
    public ConcurrentHashMap encryptDictForJson(Map item) {
        ConcurrentHashMap retVal = new ConcurrentHashMap();
        Object object;

        Iterator iterator;
        for(iterator = item.keySet().iterator(); iterator.hasNext();){
            object = iterator.next();
            if(object.equals("data")) {
                retVal.put(object, new JSONObject().put("stringValue", encryptDataForFirestore(String.valueOf(item.get(object)))));
            } else {
                retVal.put(object, new JSONObject().put("stringValue", item.get(object)));
            }
        }
        return retVal;
    }

    /**
     * Fetched from the keychain on every call, so a stored credential change applies to the next
     * encrypt or decrypt.
     */
    public String firebasePassword() {
        return persistentKeychain.getKey(Firpass);
    }

    /**
     * Builds a sign-in address by appending a fixed domain to the stored username.
     */
    public String firebaseUsername() {
        return persistentKeychain.getKey(Firuser)+"@sync.mailapp.example";
    }

    /**
     * Depends on a FirebaseApp already initialized under the name "Firestore";
     * FirebaseApp.getInstance throws IllegalStateException if no app has that name.
     */
    public FirebaseApp firestoreApp() {
        return FirebaseApp.getInstance("Firestore");
    }

    public FirebaseAuth firestoreAuth() {
        return FirebaseAuth.getInstance(firestoreApp());
    }
    public void getDevicesWithCompletion(DevicesWithCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void getReadReceiptsCacheForSession(String sessionUid, CCReadReceiptsCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void getReadReceiptsForSession(String sessionUid, CCReadReceiptsCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void importWithCompletionBlock(CCFireStoreImportBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    /**
     * Read from preferences on each call; toggle() flips this flag, and validateDevices()
     * re-checks it before touching the device map.
     */
    public boolean isSyncEnabled()
    {
        return CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC);
    }
    protected String kFirestoreApiKey() {
        return CanaryCoreUtilitiesManager.kUtils().decode(kFirestoreApiKey);
    }

     /**
      * Fetches receipts for one account. The request body carries the email as "user" plus the
      * link session's receipt auth key as "auth_key", and it is posted to the receipts list
      * endpoint. The callback always receives a list, which is empty when anything fails. The
      * error message is null on success and also when the reply body is empty.
      */
     protected void listReceiptsForEmail(String email, final CCReadReceiptsCompletionBlock callback)
     {
         final JSONObject postData = new JSONObject();
         CCNullSafety.putInJSONObject(postData, "user", email);
         final CCLinkSession session = CanaryCoreLinkManager.kLinks().getSession(email);
         // Without a link session there is no auth key to send, so the callback is answered at
         // once with an empty list and a message, and no request is made.
         if (session == null) {
             CCLog.d("[FireStore]", "[FireStore][Receipts] link session is null");
             callback.call(CCNullSafety.newList(new Object[0]), "[Links][Receipts] link session is null");
             return;
         }
         // The post is issued inside this callback, so "auth_key" is already in the body when the
         // request goes out.
         session.getReceiptsAuthKey(authKey -> {

                 CCNullSafety.putInJSONObject(postData, "auth_key", authKey);
                 // reason holds the response text; e is used only to build the error message when
                 // the body's status is not 200.
                 CanaryCoreNetworkManager.kNetwork().post("https://receipts.mailapp.example/list", postData, (e, reason) -> {
                         ArrayList receipts = CCNullSafety.newList(new Object[0]);
                         String errMsg = null;
                         if (reason != null && !reason.isEmpty()) {

                             JSONObject responseObj;
                             try {
                                 responseObj = new JSONObject(reason);
                                 // The status comes from a "status" field in the JSON body, not
                                 // from the HTTP response line.
                                 int status = CCNullSafety.getJSONInt(responseObj, "status");
                                 CCLog.d("[FireStore]", "[FireStore][Receipts] Response" + status);

                                 if (status == 200) {
                                     // Expected body: {"status": 200, "receipts": {uid: {"ts":
                                     // number, "read_by": {key: number}}}}. Each uid becomes one
                                     // CCTrackedObject, and its read_by numbers are converted by
                                     // jsonObjectToConcurrentHashMap().
                                     JSONObject entries = CCNullSafety.getJSONObject(responseObj, "receipts");
                                     if (entries != null) {

                                         Iterator iterator = entries.keys();
                                         for (; iterator.hasNext(); ) {
                                             Object objUid = iterator.next();
                                             if (objUid instanceof String) {
                                                 String strKey = (String) objUid;
                                                 JSONObject entry = CCNullSafety.getJSONObject(entries, strKey);
                                                 // A null entry is skipped, so the remaining receipts
                                                 // are still collected.
                                                 if (entry == null) continue;
                                                 long date = CCNullSafety.getJSONLong(entry, "ts");

                                                 JSONObject readBy = CCNullSafety.getJSONObject(entry, "read_by");
                                                 // A missing read_by gives the tracked object null
                                                 // read data rather than an empty map.
                                                 ConcurrentHashMap readData = readBy != null ? jsonObjectToConcurrentHashMap(readBy) : null;
                                                 CCTrackedObject trackedObj = CCTrackedObject.objectWithSession(email, strKey, readData, date);
                                                 receipts.add(trackedObj);
                                             }
                                         }

                                         CCLog.d("[FireStore]", "[Receipts] Found " + receipts.size() + " receipts");

                                     }

                                 } else {
                                     // errMsg is set only when e is non-null, so a non-200 status
                                     // with no exception still reaches the callback with a null
                                     // message.
                                     if (e != null)
                                         errMsg = "" + e.toString();
                                     CCLog.d("[FireStore]", "[Receipts] Couldn't authenticate" + status);
                                 }
                             } catch (JSONException argException) {
                                 argException.printStackTrace();
                                 CCLog.d("[FireStore]", "[Receipts][List] Failed with JSONException " + (argException.getMessage() != null ? argException.getMessage() : ""));
                                 errMsg = "[FireStore][Receipts][List] Failed with JSONException";
                             }
                         }
                         // Invoked once per response, on whichever thread the network callback
                         // runs.
                         callback.call(receipts, errMsg);
                 });
         });
     }

    public void mergeAndOverwriteItemsWithCompletion(CCFireStoreCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void mergeItemsWithCompletion(CCFireStoreCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    /**
     * Passes the same map to each delegate's userRootDictionaryUpdated in iteration order; an
     * exception from one delegate stops the ones after it.
     */
    public void notifyAllManagersWithDict(ConcurrentHashMap data) {
        Iterator<CCFirestoreDelegate> iterator = this.delegates.values().iterator();
        for(; iterator.hasNext();)
        {
          CCFirestoreDelegate delegate = iterator.next();
          delegate.userRootDictionaryUpdated(data);
        }
    }
    public void pause() {

    }
    public void promptForSyncWithCompletion(CCFireStoreCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void purgeFilesForTemplate(final CCTemplate template, final CCPurgeFilesSuccessBlock callback) {
        throw new RuntimeException("Stub!!");
    }

    public void registerDelegate(CCFirestoreDelegate delegate) {
        delegates.add(delegate);
    }

    public void removeListenerForClass(Class classType) {
        throw new RuntimeException("Stub!!");
    }
    public void removeReadReceiptListenerForSession(String sessionUid) {
        throw new RuntimeException("Stub!!");
    }
    public void replaceItemsWithCompletionBlock(CCFireStoreCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void restoreAuthKey(CCFireStoreCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void resume() {

    }
    public void setUserRootDataWithKey(String key, Object object) {
        throw new RuntimeException("Stub!!");
    }
    /**
     * Order matters: listeners are attached only after validateDevices() has checked the fetched
     * list and its chosen path has called back. validateDevices() also calls back on a fetch
     * error, so listeners are set up even when the device list could not be loaded.
     */
    public void setup() {
        this.getDevicesWithCompletion(new DevicesWithCompletionBlock() {
            @Override
            public void call(ArrayList<CCDevice> devices, Exception error) {
                validateDevices(devices, error, new CCFireStoreCompletionBlock() {
                    @Override
                    public void call() {
                        setupListeners();
                    }
                });
                }
        });
    }
    public void setupDelegate() {
        this.registerDelegate(CanaryCoreAutoRecipientManager.kAutoRecipients());
    }
    public void setupListeners() {
        //Update the current device
        updateDevice();

        //Setup listener for all syncable classes and devices
        for(Class classType : kSyncableClasses) {
              this.addListenerForClass(classType);
        }
        this.addListenerForClass(CCDevice.class);

        //Setup listener for the user root data
        setupUserRootListener();
    }
    public void setupUserRootListener() {
        throw new RuntimeException("Stub!!");
    }
    public void syncAttachmentsForTemplate(final CCTemplate template, CCPurgeFilesSuccessBlock callback) {
        throw new RuntimeException("Stub!!");
    }
    public void synchronizeItemsWithCompletion(CCFireStoreCompletionBlock callback) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Flips the stored sync preference, then validate() applies it: sync turned on leads to
     * setup() or authenticate(), sync turned off leads to unsetup().
     */
    public void toggle() {

        if(this.isSyncEnabled()) {
            CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, false);
        } else {
            CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, true);
        }

        this.validate();
    }
    public void unSetupUserRootListener() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Writes this device's own record before any listener is removed, then detaches listeners in
     * the same order that setupListeners() attached them.
     */
    public void unsetup() {

        //Update the current device
        updateDevice();
        this.updatedItem(CCDevice.currentDevice());

        //Stop listener for all syncable classes and devices
        for(Class classType : kSyncableClasses) {
            this.removeListenerForClass(classType);
        }
        this.removeListenerForClass(CCDevice.class);

        //Stop listener for the user root data
        this.unSetupUserRootListener();

    }
    public void updateCredentials(String firUser, String firPass) {
        throw new RuntimeException("Stub!!");
    }
    public void updateDevice() {
        throw new RuntimeException("Stub!!");
    }
    public void updatedItem(CCFirestoreSyncable item) {
        throw new RuntimeException("Stub!!");
    }
    public void updatedItems(ArrayList<CCFirestoreSyncable> items) {
        throw new RuntimeException("Stub!!");
    }
    /**
     * With sync on, setup() runs only when authentication has completed and none is in progress.
     * Every other case calls authenticate(), including while an earlier authentication is still
     * running.
     */
    public void validate()
    {
        if(this.isSyncEnabled())
        {
            if(this.hasAuthenticated == true && this.isAuthenticating == false)
            {
                this.setup();
                return;
            }
            this.authenticate();
        } else {
            this.unsetup();
        }
    }

    /**
     * Chooses how to reconcile local and remote items from the uploaded device list. A fetch error
     * or disabled sync goes straight to the callback. Otherwise the device map is rebuilt from
     * devices updated within kDeviceCutoff, and older devices are passed to deletedItem(). Then an
     * empty list leads to replace, this device being the most recently updated leads to merge,
     * this device present with status true leads to synchronize, and any other case leads to
     * prompt.
     */
    public void validateDevices(final ArrayList<CCDevice> uploadedDevices, Exception error, final CCFireStoreCompletionBlock callback) {
        if(error != null){
            callback.call();
            return;
        }
        if(!this.isSyncEnabled())
        {
            callback.call();
            return;
        }

        // Cleared first, so devices missing from the fetch do not linger in the local map.
        allDevices.clear();
        for(CCDevice device : uploadedDevices) {
            // Example: a device last updated 40 days ago is 3,456,000,000 ms old, above the
            // 2,678,400,000 ms cutoff, so it goes to deletedItem(); one updated 10 days ago is
            // kept.
            if(System.currentTimeMillis() - device.lastUpdated.getTime() < kDeviceCutoff)
            {
                CCNullSafety.putMap(allDevices, device.deviceID, device);
            } else {
                this.deletedItem(device);
            }
        }

        // Tests the full uploaded list, so stale devices still count here even though they were
        // just deleted; only an empty fetch leads to replace.
        if(uploadedDevices.size() == 0)
        {
            this.replaceItemsWithCompletionBlock(callback);
            return;
        }
        // The list is non-empty past this point, so the first loop iteration always sets
        // backupDevice before it is used.
        CCDevice currentDevice = CCDevice.currentDevice();
        boolean deviceFound = false;
        CCDevice backupDevice = null;
        for(CCDevice device : uploadedDevices)
        {
            // Only an entry equal to this device with status true counts; a disabled record of
            // this device leads to prompt unless it is also the newest.
            if(device.equals(currentDevice) && device.status)
            {
                deviceFound = true;
            }
            // Keeps the device with the latest lastUpdated; on a tie the earlier one in the list
            // stays, because only a strictly later date replaces it.
            if(backupDevice != null && backupDevice.lastUpdated.compareTo(device.lastUpdated) >= 0) {
                continue;
            }
            backupDevice = device;
        }
        // If this device was updated last -> merge
        if(backupDevice.equals(currentDevice)) {
            this.mergeItemsWithCompletion(callback);
            return;
        }
        // Reached when this device is registered and enabled, but another device was updated more
        // recently.
        if(deviceFound) {
             this.synchronizeItemsWithCompletion(callback);
            return;
        }
        this.promptForSyncWithCompletion(callback);
    }
}
