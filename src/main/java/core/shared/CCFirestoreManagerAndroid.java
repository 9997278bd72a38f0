/*
 * Keeps the app's syncable objects, device records, read receipts, a per-user root dictionary and
 * template attachment files in step with Firebase for one signed-in account. Sign-in through
 * authenticate, performAuthenticatedBlock or createUser sets user and userRef, and every per-user
 * collection is resolved under userRef with a "_v2" suffix, so most reads and writes do nothing
 * until that has happened. Remote snapshots and bulk fetches are handed to firestoreQueue and
 * reconciled against each class's local items through static hooks invoked by name, after which a
 * modification notification is posted. Local creates, updates and deletes go the other way as
 * encrypted, merged document writes. Bulk merge, replace and overwrite jobs use transactions, with
 * counters or semaphores to tell when every class has finished.
 */
package core.shared;

import android.os.Debug;

import async.Executor;

import classes.CCAtomicCounter;
import classes.CCDevice;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCFireStoreAuthBlock;
import managers.blocks.CCFireStoreCompletionBlock;
import managers.blocks.CCFireStoreImportBlock;
import managers.blocks.CCFireStoreItemCountCompletionBlock;
import managers.blocks.CCFirestoreSyncable;
import managers.blocks.CCPurgeFilesSuccessBlock;
import managers.blocks.CCReadReceiptsCompletionBlock;
import managers.blocks.CCTemplateAttachmentDownloadBlock;
import managers.blocks.DevicesWithCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;
import objects.CCSession;
import objects.CCTemplate;
import objects.CCTrackedObject;

import org.apache.commons.io.FileUtils;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.impls.CCFirestoreManagerImplementation;
import shared.impls.CCUtilityManagerImplementation;

/**
 * Relies on inherited state (the listeners map, firestoreQueue, the hasAuthenticated and
 * isAuthenticating flags, receiptsCache, userRootDictionary and kSyncableClasses), which this
 * subclass reads and changes from Firebase callbacks and queued tasks alike.
 */
public class CCFirestoreManagerAndroid extends CCFirestoreManagerImplementation {
    /**
     * Built lazily by firestore(); stays null until the first call, then holds the instance bound
     * to firestoreApp() with offline persistence enabled.
     */
    protected FirebaseFirestore ref;
    /**
     * Registration of the snapshot listener on userRef; null means none is attached, which
     * setupUserRootListener checks so that at most one exists, and unSetupUserRootListener resets
     * it to null.
     */
    private ListenerRegistration userRootListener;

    /**
     * Signed-in account; set by the constructor when a session survives, set on sign-in success,
     * and cleared on sign-in failure or when credentials change.
     */
    FirebaseUser user;
    /**
     * Root document users/<uid>; every per-user collection hangs from it, so while it is null,
     * device writes, single-item updates and read-receipt listeners are skipped.
     */
    DocumentReference userRef;

    public CCFirestoreManagerAndroid() {
        FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                .setApiKey(kFirestoreApiKey())
                .setApplicationId("YOUR_FIREBASE_APP_ID")
                .setProjectId("example-project")
                .setDatabaseUrl("https://example-project.firebaseio.example")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .setStorageBucket("example-project.appspot.example")
                .build();


        // Registers a FirebaseApp under the name "Firestore"; Firebase refuses a second app with
        // the same name, so this manager can be constructed only once per process.
        FirebaseApp.initializeApp(CanaryCoreContextManager.kApplicationContext(), firebaseOptions, "Firestore");
        // The stored uid and a current FirebaseAuth user must both be present to restore the
        // session without a network round trip; otherwise user and userRef stay null until
        // sign-in. Both lookups here use the default Firebase instances.
        String uid = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_USER_FIRESTORE_ID);
        if (FirebaseAuth.getInstance().getCurrentUser() != null && uid != null && !uid.isEmpty()) {
            this.user = FirebaseAuth.getInstance().getCurrentUser();
            this.userRef = FirebaseFirestore.getInstance().collection("users").document(uid);
        }

        // Verbose Firestore logging is switched on only while a debugger is attached.
        if(Debug.isDebuggerConnected()){
            FirebaseFirestore.setLoggingEnabled(true);
        }

    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Listeners
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void addListenerForClass(Class syncableClass) {
        // Only classes implementing CCFirestoreSyncable get a listener; any other class is ignored
        // without a log.
        if (!CCFirestoreSyncable.class.isAssignableFrom(syncableClass)) {
            return;
        }

        // Registrations are keyed by class name, so a second call for the same class keeps the
        // existing listener instead of stacking another one.
        if (listeners.containsKey(syncableClass.getName())) {
            return;
        }

        String collectionName = this.documentCollection(syncableClass);
        // collectionWithName returns null while userRef is unset, so a listener requested before
        // sign-in is only logged and not retried.
        CollectionReference collRef = this.collectionWithName(collectionName);
        if(collRef == null){
            CCLog.e("[FIRESTORE]",  "[" + syncableClass.getName() + "][" + collectionName + "]] Failed to add listener");
            return;
        }

        // The snapshot callback only hands off to firestoreQueue; reconciliation then runs in
        // synchronizeItemsForClass with both the snapshot and any error, and an error there is
        // logged and ends the pass.
        ListenerRegistration listener = collRef.addSnapshotListener((value, error) -> firestoreQueue.executeAsync(() -> synchronizeItemsForClass(syncableClass,value, error)));
        listeners.put(syncableClass.getName(), listener);
    }

    @Override
    public void removeListenerForClass(Class syncableClass) {
        if (!CCFirestoreSyncable.class.isAssignableFrom(syncableClass)) {
            return;
        }

        // A class with no registration is a no-op; otherwise the map entry is dropped and the
        // Firestore listener detached, so a later addListenerForClass can register again.
        ListenerRegistration listener = (ListenerRegistration) listeners.get(syncableClass.getName());
        if (listener != null) {
            listeners.remove(syncableClass.getName());
            listener.remove();
        }
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Authentication
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public void performAuthenticatedBlock(CCFireStoreAuthBlock block) {
        // When already signed in, the block runs at once on the caller's thread; otherwise it runs
        // later on the sign-in task's callback.
        if (hasAuthenticated) {
            block.call(true);
            return;
        }

        final String email = this.firebaseUsername();
        final String password = this.firebasePassword();

        // Unlike authenticate, this path ignores isAuthenticating, never creates a missing account
        // and never calls setup(); on success it only restores user, userRef, the root listener
        // and the stored uid.
        this.firestoreAuth().signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                this.hasAuthenticated = true;
                this.user = task.getResult().getUser();
                this.userRef = this.firestore().collection("users").document(this.user.getUid());
                this.setupUserRootListener();
                CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_USER_FIRESTORE_ID, this.user.getUid());
                block.call(true);
            }
            else {
                // A failure that is not a FirebaseAuthException, for example a network error,
                // keeps this fixed label, and a task without an exception is logged as
                // "cancelled".
                String errorCode = "no auth error code";
                Exception ex = task.getException();
                if(ex instanceof FirebaseAuthException)
                    errorCode = ((FirebaseAuthException)ex).getErrorCode();
                CCLog.e("performAuthenticatedBlock: ", "[FIRESTORE] Sign-in failed (" + errorCode + "): " + (ex != null ? ex.getMessage() : "cancelled"));
                block.call(false);
            }
        });
    }

    @Override
    public void authenticate() {
        // A call while a sign-in is in flight, or after one has succeeded, returns without any
        // callback; the outcome of an attempt reaches the rest of the class only through
        // didLoginWithUser.
        if (hasAuthenticated || isAuthenticating) {
            return;
        }

        this.isAuthenticating = true;
        final String email = this.firebaseUsername();
        final String password = this.firebasePassword();

        this.firestoreAuth().signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // On success task.getException() is null, so didLoginWithUser takes its success
                // branch.
                didLoginWithUser(task.getResult().getUser(), task.getException());
            }
            else
                didLoginWithUser(null, task.getException());
        });
    }

    /**
     * Handles the outcome of authenticate and createUser alike, updating the sign-in flags, user,
     * userRef and stored uid.
     */
    public void didLoginWithUser(FirebaseUser user, Exception exception) {
        // An unknown account triggers createUser, whose result returns here; isAuthenticating
        // stays true until that second attempt reports back, so authenticate keeps refusing
        // duplicate sign-ins meanwhile.
        if(exception instanceof FirebaseAuthException)
            if(((FirebaseAuthException) exception).getErrorCode().equals("ERROR_USER_NOT_FOUND")){
                createUser();
                return;
            }

        isAuthenticating = false;
        if (exception != null) {
            CCLog.e("Failed to log-in to firebase: ", exception.getMessage());
            this.hasAuthenticated = false;
            this.user = null;

            // On failure the inherited unsetup() runs, while userRef keeps whatever value it had.
            this.unsetup();
        }
        else {
            this.hasAuthenticated = true;
            this.user = user;

            // The uid is stored so the constructor can rebuild userRef on the next launch and the
            // template storage paths can use it as a folder name.
            CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_USER_FIRESTORE_ID, this.user.getUid());
            this.userRef = this.firestore().collection("users").document(user.getUid());
            this.setupUserRootListener();

            // setup() is inherited and runs only when the sync preference is on, so signing in
            // does not start syncing by itself.
            if (this.isSyncEnabled()) {
                this.setup();
            }
        }
    }

    @Override
    public void updateCredentials(String email, String password) {
        ConcurrentHashMap<String, String> data = new  ConcurrentHashMap<>();
        data.put(Firuser, email);
        data.put(Firpass, password);

        // The new credentials are stored in persistentKeychain under the Firuser and Firpass keys.
        persistentKeychain.restoreFireCredentials(data);
        // Clearing both flags and the user state makes the next authenticate or
        // performAuthenticatedBlock sign in again; the root listener is detached because it is
        // bound to the old userRef.
        hasAuthenticated = false;
        isAuthenticating = false;
        user = null;
        userRef = null;
        this.unSetupUserRootListener();
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // User Management
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public void createUser() {
        // Registers an account with the same stored credentials; a successful creation signs it in
        // directly, and both outcomes are routed through didLoginWithUser.
        final String email = this.firebaseUsername();
        final String password = this.firebasePassword();

        this.firestoreAuth().createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                didLoginWithUser(task.getResult().getUser(), task.getException());

            }
            else
                didLoginWithUser(null, task.getException());
        });
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Multi-Device Management
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void updateDevice() {
        CCDevice device = CCDevice.currentDevice();
        String collection = CCDevice.documentCollection();

        // Update the device on Firebase
        if (this.userRef != null) {
            // Writes the encrypted device dictionary with merge at the device's own path, so
            // remote fields absent from documentDict survive; the write is not awaited, and
            // nothing is written before sign-in.
            this.collectionWithName(collection).document(device.documentPath())
                    .set(this.encryptDict(device.documentDict()), SetOptions.merge()).addOnCompleteListener(task -> {
                if (task.isSuccessful())
                    CCLog.d("updateDevice: ", "[FIRESTORE] Updated device: " + device.documentPath());
                else
                    CCLog.e( "updateDevice Failed: ", task.getException().getMessage());
            });
        }
    }

    @Override
    public void getDevicesWithCompletion(DevicesWithCompletionBlock block) {
        String collectionName = "devices";
        collectionWithName(collectionName).get().addOnCompleteListener( task -> {
            if(task.isSuccessful()){
                // The task is wrapped so the queued lambda can read it; the null check inside
                // guards that reference.
                final AtomicReference<Task<QuerySnapshot>> t = new AtomicReference<>(task);
                firestoreQueue.executeAsync(() -> {
                    if(t.get() == null){
                        block.call(null, new Exception("Task is null"));
                        return;
                    }
                    ArrayList<CCDevice> devices = new  ArrayList<>();
                    // Each remote document is decrypted and its "data" field, a JSON string, is
                    // parsed by Gson into a map; documents whose data parses to null are skipped
                    // instead of failing the whole list.
                    for(QueryDocumentSnapshot obj : Objects.requireNonNull(t.get().getResult())){
                        ConcurrentHashMap data = decryptDict(obj.getData());
                        ConcurrentHashMap deviceData = new Gson().fromJson(String.valueOf(data.get("data")), ConcurrentHashMap.class);
                        if(deviceData != null) {
                            devices.add(new CCDevice(deviceData));
                        }
                    }
                    // The block runs on firestoreQueue rather than the main thread, and the list
                    // may be empty.
                    block.call(devices,null);
                });
            }else{
                // A failed fetch passes a null list together with the task's exception.
                block.call(null, task.getException());
            }
        });
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Import / Merge / Sync
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public void canImportWithCompletionBlock(CCFireStoreImportBlock block) {
        this.performAuthenticatedBlock(result -> {
            if (result) {
                // Answers true only when sign-in succeeds and the remote CCSession collection has
                // at least one document; a failed count reports 0 and therefore false.
                this.countOfItems(CCSession.class, sessionCount -> block.call(sessionCount > 0));
            }
            else {
                block.call(false);
            }
        });
    }

    @Override
    public void importWithCompletionBlock(CCFireStoreImportBlock block) {
        this.performAuthenticatedBlock(result -> {
            if (!result) {
                block.call(false);
            }
            else {
                // The sync preference is set before fetching; synchronizeItemsForClass skips all
                // reconciliation while isSyncEnabled() is false.
                CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC, true);
                CanaryCorePreferencesManager.kPreferences().ensureBoolKey(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS);
                CanaryCorePreferencesManager.kPreferences().doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT);
                // The device record is refreshed and true reported only after every class fetch
                // has finished, even if some of them failed.
                this.synchronizeItemsWithCompletion(() -> {
                    this.updateDevice();
                    block.call(true);
                });

            }
        });
    }

    @Override
    public void promptForSyncWithCompletion(CCFireStoreCompletionBlock block) {
        // The dialog is built on the main thread against the current activity and cannot be
        // dismissed without a choice; the block is passed on to whichever of merge or replace the
        // user picks.
        Executor.executeOnMainThread(() -> CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(CCLocalizationManager.STR(R.string.Data_already_exists));
            builder.setMessage(CCLocalizationManager.STR(R.string.Another_device_has_already_synced_its_data_Would_you_like_to_replace_it_or_merge_it));
            builder.setCancelable(false);
            builder.setPositiveButton(CCLocalizationManager.STR(R.string.Merge), (dialog, which) -> this.mergeItemsWithCompletion(block));
            builder.setNegativeButton(CCLocalizationManager.STR(R.string.Replace), (dialog, which) -> this.replaceItemsWithCompletionBlock(block));

            activity.showDialog(builder.create());
        }));
    }

    @Override
    public void mergeItemsWithCompletion( CCFireStoreCompletionBlock block) {
        this.firestoreQueue.executeAsync(() -> {
            // Ensure documents don't exist before we write new ones.
            Semaphore semaphore = new Semaphore(kSyncableClasses.length);
            for (Class syncableClass : kSyncableClasses) {
                try {
                    semaphore.acquire();
                    CollectionReference coll = collectionWithName(documentCollection(syncableClass));
                    coll.get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Inside a transaction, the remote documentKey values are collected
                            // and only local items whose documentPath is not among them are
                            // written; e.g. remote keys {a, b} and local paths {a, c} write only c
                            // and leave every remote document untouched.
                            firestore().runTransaction(trans -> {
                                // Determine the items that exist
                                String documentKey = CCNullSafety.invokeStaticMethod(syncableClass, "documentKey","");
                                Set<Object> docs = new HashSet<>();
                                task.getResult().getDocuments().forEach(documentSnapshot -> {
                                    docs.add(documentSnapshot.get(documentKey));
                                });

                                // allItems falls back to an empty list, in which case the
                                // transaction writes nothing.
                                for (Object itemObj : (ArrayList)CCNullSafety.invokeStaticMethod(syncableClass, "allItems",new ArrayList<>())) {
                                    CCFirestoreSyncable item = (CCFirestoreSyncable)itemObj;
                                    if (docs.contains(item.documentPath())) {
                                        continue;
                                    }
                                    DocumentReference docRef = coll.document(item.documentPath());
                                    trans.set(docRef,this.encryptDict(item.documentDict()));
                                }

                                return null;

                            }).addOnCompleteListener( transTask -> {
                                if (transTask.isComplete()) {
                                    CCLog.d("[FIRESTORE]" + "[" + syncableClass + "] Merge success: ", "" + transTask.isComplete());
                                }
                                else {
                                    CCLog.e("[FIRESTORE][" + syncableClass.toString() + "] Merge transaction failed: %@ ", transTask.getException().getMessage());
                                }

                                // The permit is returned in both branches, so the wait below can
                                // end even when a class fails.
                                semaphore.release();
                            });
                        }
                        else {
                            CCLog.e("[FIRESTORE][" + syncableClass.toString() + "] Merge failed (Failed docs): ", task.getException().getMessage());
                            semaphore.release();
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Holds the firestoreQueue task until every permit is back, meaning every class's
            // callback has run, and only then calls the block.
            while (semaphore.availablePermits() != kSyncableClasses.length) {
                // wait here
            }
            block.call();
        });
    }


    @Override
    public void replaceItemsWithCompletionBlock( CCFireStoreCompletionBlock block) {
        this.firestoreQueue.executeAsync(() -> {
            Semaphore semaphore = new Semaphore(kSyncableClasses.length);
            for (Class syncableClass : kSyncableClasses) {
                try {
                    semaphore.acquire();

                    CollectionReference coll = collectionWithName(documentCollection(syncableClass));
                    // For each class, the fetched remote documents are all deleted and every local
                    // item written in one transaction, so the collection ends up holding exactly
                    // the device's items; documents added remotely between the fetch and the
                    // transaction are not in the delete set.
                    coll.get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            firestore().runTransaction(trans -> {
                                // Delete the existing items
                                task.getResult().getDocuments().forEach(documentSnapshot -> trans.delete(documentSnapshot.getReference()));
                                // Add the new items
                                ((List<?>)CCNullSafety.invokeStaticMethod(syncableClass, "allItems",new ArrayList<>())).forEach(obj -> {
                                    CCFirestoreSyncable item = (CCFirestoreSyncable) obj;
                                    DocumentReference docRef = coll.document(item.documentPath());
                                    trans.set(docRef,this.encryptDict(item.documentDict()));
                                });

                                return null;
                            }).addOnCompleteListener( transTask -> {
                                if (transTask.isComplete()) {
                                    CCLog.d("[FIRESTORE]" + "[" + syncableClass + "] Replace success: ", "" + transTask.isComplete());
                                }
                                else {
                                    CCLog.d("[FIRESTORE]" + "[" + syncableClass.toString() + "] Replace transaction failed: %@ ", transTask.getException().getMessage());
                                }

                                // Released in both branches so the wait below ends even when a
                                // class fails.
                                semaphore.release();
                            });
                        }
                        else {
                            CCLog.e("[FIRESTORE][" + syncableClass.toString() + "] Replace failed (Failed docs): ", task.getException().getMessage());
                            semaphore.release();
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Same wait as in the merge: the block runs only after every class has returned its
            // permit.
            while (semaphore.availablePermits() != kSyncableClasses.length) {
                // wait here
            }
            block.call();
        });
    }

    @Override
    public void mergeAndOverwriteItemsWithCompletion( CCFireStoreCompletionBlock block) {
        this.firestoreQueue.executeAsync(() -> {
            // A single transaction spans all classes and writes every local item with merge, so
            // remote fields missing locally survive and remote-only documents are never deleted;
            // e.g. local {a, b} against remote {b, c} updates b, creates a and keeps c.
            this.firestore().runTransaction(trans -> {
                for (Class syncableClass : kSyncableClasses) {
                    CollectionReference coll = this.collectionWithName(this.documentCollection(syncableClass));
                    for (Object obj : (List<?>)CCNullSafety.invokeStaticMethod(syncableClass, "allItems",new ArrayList<>())) {
                        CCFirestoreSyncable item = (CCFirestoreSyncable) obj;
                        DocumentReference docRef = coll.document(item.documentPath());
                        trans.set(docRef,this.encryptDict(item.documentDict()),SetOptions.merge());
                    }
                }

                return null;
            }).addOnCompleteListener( transTask -> {
                if (transTask.isComplete()) {
                    CCLog.d("mergeAndOverwriteItemsWithCompletion: ", "[FIRESTORE] Wrote all items");
                }
                else {
                    transTask.getException().printStackTrace();
                    CCLog.e("mergeAndOverwriteItemsWithCompletion: ", "[FIRESTORE] Failed to write all items");
                }

                // The block runs once the transaction task has finished, whichever branch logged.
                block.call();
            });
        });
    }

    @Override
    public void synchronizeItemsWithCompletion(CCFireStoreCompletionBlock block) {
        this.firestoreQueue.executeAsync(() -> {
            // The counter starts at 1 with the block as its completion; each class with a
            // collection adds one before its fetch and removes one in finally, and the decrement
            // after the loop drops the initial 1. E.g. three classes: 1 + 3 = 4, and three fetch
            // decrements plus the final one reach 0, so the block cannot fire before the loop has
            // queued every fetch.
            CCAtomicCounter counter = new CCAtomicCounter(1, block::call);

            for (Class syncableClass : kSyncableClasses) {
                CollectionReference coll = this.collectionWithName(this.documentCollection(syncableClass));
                // A class without a collection, as happens before sign-in, is skipped without
                // touching the counter.
                if (coll == null) {
                    continue;
                }

                counter.incrementCounter();
                // Results hop back onto firestoreQueue and fetch errors are only logged; the
                // finally keeps the count right even if reconciliation throws.
                coll.get().addOnCompleteListener(task -> this.firestoreQueue.executeAsync(() -> {
                    try {
                        if (task.isSuccessful()) {
                            this.synchronizeItemsForClass(syncableClass,task.getResult(), null);
                        } else {
                            CCLog.e("synchronizeItemsWithCompletion: ", "[FIRESTORE][" + syncableClass.getName() + "] Failed to fetch: " + (task.getException() != null ? task.getException().getMessage() : "cancelled"));
                        }
                    } finally {
                        counter.decrementCounter();
                    }
                }));

            }
            counter.decrementCounter();
        });
    }

    /**
     * Fetches and reconciles a single class; a missing collection name stops it, a failed fetch is
     * dropped without a log, and reconciliation runs on the fetch callback rather than on
     * firestoreQueue.
     */
    public void synchronizeItemsForClass(Class syncableClass) {
        CCLog.d("synchronizeItemsForClass: ", "[FIRESTORE][" + syncableClass.getName() + "] Syncing");
        String collectionName = documentCollection(syncableClass);
        if (collectionName == null) {
            return;
        }

        CollectionReference coll = collectionWithName(collectionName);
        coll.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                this.synchronizeItemsForClass(syncableClass, task.getResult(), task.getException());
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void synchronizeItemsForClass(Class syncableClass, QuerySnapshot docs, Exception error) {
        // Reconciles one remote snapshot with the class's local items through its static
        // syncedNew, syncedUpdated and syncedDeleted hooks; a snapshot error is logged and nothing
        // changes.
        if (error != null) {
            CCLog.e("synchronizeItemsForClass: ", "[FIRESTORE][" + syncableClass.getName() + "] Failed to sync: " + error.getMessage());
            return;
        }
        else if (docs.getDocuments().size() == 0 && syncableClass.getName().contains("CCSession")) {
            return;
        }
        else if (!this.isSyncEnabled()) {
            return;
        }

        // Begins as every local documentPath; after the loop, entries not also seen remotely are
        // the ones passed to syncedDeleted.
        Set<String> itemsToDelete = new HashSet<>();
        for (Object syncableObj : (List<?>)CCNullSafety.invokeStaticMethod(syncableClass, "allItems",new ArrayList<>())) {
            CCFirestoreSyncable syncable = (CCFirestoreSyncable) syncableObj;
            itemsToDelete.add(syncable.documentPath());
        }

        Set<String> updatedIds = new HashSet<>();
        Set<String> syncedIds = new HashSet<>();

        boolean didAffectLocal = false;

        //***************************************************************//
        // After this loop: any items in itemsToDelete that are not in updatedIds need to be deleted!
        // After this loop: updatedIds contains all remote ids, syncedIds those updated locally.
        //***************************************************************//
        for (DocumentSnapshot doc : docs.getDocuments()) {

            // The id comes from the field named by the class's documentKey, read from
            // doc.getData() before decryption, not from the Firestore document id.
            String documentKey = CCNullSafety.invokeStaticMethod(syncableClass, "documentKey", "");
            String documentId = (String) doc.getData().get(documentKey);

            // Add this document to the remote ids.
            updatedIds.add(documentId);
            // Deserialize
            ConcurrentHashMap objDict = this.decryptDict(doc.getData());

            // If the item exists locally, update it
            if (itemsToDelete.contains(documentId)) {
                // A known local id goes to syncedUpdated, any other to syncedNew; e.g. local {a,
                // b, c} and remote {b, c, d}: b and c are updated, d is created, and the deletion
                // pass below removes a.
                CCNullSafety.invokeStaticMethodWithData(syncableClass,"syncedUpdated", null, objDict, ConcurrentHashMap.class);
                syncedIds.add(documentId);
            }
            else {
                CCNullSafety.invokeStaticMethodWithData(syncableClass,"syncedNew", null, objDict, ConcurrentHashMap.class);
            }

            // Set for every remote document, so any non-empty snapshot ends with the notification.
            didAffectLocal = true;
        }

        // Determine the items to delete
        for (String itemToDelete : itemsToDelete) {
            if (!updatedIds.contains(itemToDelete)) {
                CCNullSafety.invokeStaticMethodWithData(syncableClass,"syncedDeleted", null, itemToDelete, String.class);
                didAffectLocal = true;
            }
        }

        // Now handle the 'Modified' events.
        for (DocumentChange docChange : docs.getDocumentChanges()) {
            String documentKey = CCNullSafety.invokeStaticMethod(syncableClass, "documentKey", "");
            String documentId = (String) docChange.getDocument().getData().get(documentKey);

            // Only MODIFIED changes count here, and ids already updated above are skipped, so a
            // modified document that went through syncedNew above is also passed to syncedUpdated.
            if (docChange.getType() == DocumentChange.Type.MODIFIED) {
                // Skip items already updated above.
                if (!syncedIds.contains(documentId)) {
                    // Sync
                    CCNullSafety.invokeStaticMethodWithData(syncableClass,"syncedUpdated", null, decryptDict(docChange.getDocument().getData()), ConcurrentHashMap.class);
                    didAffectLocal = true;
                }
            }
        }

        CCLog.d("synchronizeItemsForClass: ", "[FIRESTORE][" + syncableClass.getName() + "] Synced");
        if (didAffectLocal) {
            // The notification carries the class as its payload.
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, syncableClass);
        }
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Single File Actions
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void createdItem(CCFirestoreSyncable item) {
        if (item == null) {
            return;
        }

        // Post a notification for local Syncables, don't bother syncing
        if (!this.isSyncEnabled()) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, item.getClass());
            return;
        }

        // A null collection, as before sign-in, skips the write, but updateDevice still runs and
        // itself does nothing without userRef.
        CollectionReference coll = this.collectionWithName(this.documentCollection(item.getClass()));
        if (coll != null) {
            // Merge means an existing document at the same path is updated rather than replaced.
            coll.document(item.documentPath())
                    .set(this.encryptDict(item.documentDict()), SetOptions.merge()).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    CCLog.d("createdItem: ", "[FIRESTORE] Created item: " + item.documentPath());
                }
                else {
                    CCLog.e("createdItem: ", "[FIRESTORE] Created item Failed: " +task.getException());
                }
            });
        }

        // The device record is refreshed after every synced change, without waiting for the item
        // write to finish.
        this.updateDevice();
    }

    @Override
    public void updatedItems(ArrayList<CCFirestoreSyncable> items) {
            // An empty list returns before any notification or write.
            if(items.size() == 0)
                return;
            // Items are grouped by class name; e.g. [A1, B1, A2] becomes {A: [A1, A2], B: [B1]},
            // giving one collection lookup per class.
            ConcurrentHashMap<String,Object> classItemDict = new ConcurrentHashMap<>();
            for (CCFirestoreSyncable item: items) {
                String key = item.getClass().getName();
                if(!classItemDict.containsKey(key)){
                    classItemDict.put(key, new ArrayList<CCFirestoreSyncable>());
                }
                ArrayList<CCFirestoreSyncable> tempArray = (ArrayList<CCFirestoreSyncable>) classItemDict.get(key);
                tempArray.add(item);
                classItemDict.put(key, tempArray);
            }
        // Post a notification for local Syncables
        if (!this.isSyncEnabled()) {
            // With sync off, one notification is posted per distinct class; Class.forName turns
            // the stored names back into classes.
            for (String key:classItemDict.keySet()) {
                try {
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, Class.forName(key));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // All classes go into one transaction, so the merged writes land together or not at all;
        // apply only reads classItemDict, so if Firestore runs it again the same data is written.
        this.firestore().runTransaction(new Transaction.Function<Object>() {
            @Override
            public Object apply(Transaction trans) throws FirebaseFirestoreException {
                for (String key:classItemDict.keySet()) {
                    try {
                        Class syncableClass = Class.forName(key.toString());
                        CollectionReference collectionRef = collectionWithName(documentCollection(syncableClass));
                        ((ArrayList<?>) classItemDict.get(syncableClass.getName())).forEach(obj->{
                            CCFirestoreSyncable item = (CCFirestoreSyncable)obj;
                            DocumentReference docRef = collectionRef.document(item.documentPath());
                            trans.set(docRef,encryptDict(item.documentDict()),SetOptions.merge());
                        });
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

        }).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                CCLog.d("updatedItems: ","[FIRESTORE] Updated items:  " + items);
            }
            else {
                CCLog.e("updatedItems: ", "[FIRESTORE] Failed to update items:  " + task.getException());
            }
        });

    }

    @Override
    public void updatedItem(CCFirestoreSyncable item) {
        // Same flow as createdItem, except the write is guarded by userRef rather than by a null
        // collection.
        if (item == null) {
            return;
        }

        // Post a notification for local Syncables
        if (!this.isSyncEnabled()) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, item.getClass());
            return;
        }

        if (this.userRef != null) {
            this.collectionWithName(this.documentCollection(item.getClass())).document(item.documentPath())
                    .set(this.encryptDict(item.documentDict()), SetOptions.merge()).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    CCLog.d("createdItem: ", "[FIRESTORE] Updated item: " + item.documentPath());
                }
                else {
                    CCLog.e("createdItem: ", "[FIRESTORE] Updated item Failed: " + task.getException());
                }
            });
        }

        this.updateDevice();
    }

    @Override
    public void deletedItem(CCFirestoreSyncable item) {
        // Deletes the remote document at the item's path; a null collection name or documentPath
        // stops before both the delete and updateDevice, and local state is not touched here.
        if (item == null) {
            return;
        }

        // Post a notification for local Syncables
        if (!this.isSyncEnabled()) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, item.getClass());
            return;
        }

        String collectionName = this.documentCollection(item.getClass());
        if (collectionName == null || item.documentPath() == null) {
            return;
        }

        this.collectionWithName(collectionName).document(item.documentPath()).delete().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                CCLog.d("deletedItem: ", "[FIRESTORE] Deleted item:" + item.documentPath());
            }
            else {
                CCLog.e("deletedItem: ", "[FIRESTORE] Failed to delete item with: " + task.getException());
            }
        });

        this.updateDevice();
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Item Count
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public void countOfItems(Class syncableClass, CCFireStoreItemCountCompletionBlock block) {
        // Counts by fetching the whole collection; a failed fetch prints the stack trace and
        // reports 0, so callers cannot tell a failure from an empty collection.
        this.collectionWithName(this.documentCollection(syncableClass)).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                block.call((task.getResult()).getDocuments().size());
            }
            else {
                task.getException().printStackTrace();
                block.call(0);
            }
        });
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Read Receipts
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public String sessionHashForUsername(String emailAddress) {
        // The MD5 of "Session_" plus the address is the document id in the top-level "hashes"
        // collection, so the address itself is not the key.
        return CCUtilityManagerImplementation.kMD5("Session_" + emailAddress);
    }

    public DocumentReference readReceiptDocumentForSession(String emailAddress) {
        String hash = this.sessionHashForUsername(emailAddress);
        // This document sits at the database root, not under userRef.
        return this.firestore().collection("hashes").document(hash);
    }

    @Override
    public void addReadReceiptListenerForSession(String emailAddress) {
        // The same key names the listener in listeners and the cached list in receiptsCache; its
        // "read.receipts." prefix keeps these entries apart from the class-name keys used by
        // addListenerForClass.
        String key = ("read.receipts." + sessionHashForUsername(emailAddress));
        // A listener is attached only once per address and only after sign-in; otherwise the call
        // just logs.
        if (CCNullSafety.getMap(listeners, key) == null && this.userRef != null) {
            // Each change to the hash document triggers a full listReceiptsForEmail on
            // firestoreQueue, and the snapshot value itself is not read; on success the result
            // replaces the cached entry and kNotificationReadReceiptsUpdated is posted with the
            // address.
            ListenerRegistration listener = this.readReceiptDocumentForSession(emailAddress).addSnapshotListener((value, error) -> firestoreQueue.executeAsync(() -> {
                if (error == null) {
                    listReceiptsForEmail(emailAddress, (receipts, error1) -> {
                        if (error1 == null) {
                            CCLog.d("[FireStore]","[FireStore][Receipts] returning receipts from server");
                            receiptsCache.put(key, receipts);
                            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationReadReceiptsUpdated, emailAddress);
                        }
                    });
                }
                else {
                    CCLog.d("[FireStore]","[FireStore][Receipts] returning receipts from server failed" + error.getMessage());
                }
            }));

            CCNullSafety.putMap(listeners, key, listener);
        }
        else{
            CCLog.d("[FireStore]","[FireStore][Receipts] listener already exists or userRef is null");
        }
    }
    /**
     * Builds one CCTrackedObject per document from its id, its "ts" field and its "read_by" map
     * copied into a ConcurrentHashMap; a null snapshot yields an empty list and a missing read_by
     * yields null.
     */
    ArrayList receiptsFromSnapShot(QuerySnapshot doc, String email){
        ArrayList<CCTrackedObject> returnList = CCNullSafety.newList();
        if(doc == null)
            return returnList;
        doc.getDocuments().forEach(dcs -> {
            ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>(dcs.getData());
            Long ts = CCNullSafety.getMap(map,"ts");
            HashMap<String,Object> readBy = CCNullSafety.getMap(map, "read_by");
            ConcurrentHashMap<String, Object> readByCC = readBy != null ? new ConcurrentHashMap<>(readBy) : null;
            returnList.add(CCTrackedObject.objectWithSession(email, dcs.getId(), readByCC, ts));
        });
        CCLog.d("[Firestore]", email + " receipts: " + returnList.size());
        return returnList;
    }

    @Override
    public void getReadReceiptsCacheForSession(String emailAddress, CCReadReceiptsCompletionBlock block) {
        String key = ("read.receipts." + sessionHashForUsername(emailAddress));
        // Reads only the cache and never fetches, calling back on the caller's thread.
        ArrayList cache = CCNullSafety.nullSafeModifiableList(CCNullSafety.getMap(receiptsCache, key));
        CCLog.d("[FireStore]",  emailAddress + " receipts: " + (cache != null ? cache.size() : 0));
        block.call(cache, null);
    }

    @Override
    public void getReadReceiptsForSession(String emailAddress,  CCReadReceiptsCompletionBlock block) {
        String key = ("read.receipts." + sessionHashForUsername(emailAddress));
        ArrayList cache = CCNullSafety.nullSafeModifiableList(CCNullSafety.getMap(receiptsCache, key));
        // The cache is used only while a listener keeps it updated and it holds at least one
        // receipt; otherwise the list is fetched from the server on firestoreQueue, and that fetch
        // leaves the cache unchanged.
        if (CCNullSafety.getMap(listeners, key) != null && cache != null && !cache.isEmpty()) {
            CCLog.d("[FireStore]","[FireStore][Receipts] returning cached receipts " + (cache.size()));
            block.call(cache, null);
        }
        else {
            this.firestoreQueue.executeAsync(() -> listReceiptsForEmail(emailAddress, (receipts, error1) -> {
                if (error1 == null) {
                    CCLog.d("[FireStore]",  "[FireStore][Receipts] returning receipts from server " +  receipts.size());
                   block.call(receipts,null);
                }
                else {
                    CCLog.d("[FireStore]",  "[FireStore][Receipts] returning receipts from server failed: " +  error1);
                    // On error, whatever list came back is passed on together with the error.
                    block.call(receipts,error1);
                }
            }));
        }
    }


    @Override
    public void removeReadReceiptListenerForSession( String emailAddress) {
        // The cached receipts under the same key stay in receiptsCache after the listener is
        // removed.
        String key = ("read.receipts." + sessionHashForUsername(emailAddress));
        ListenerRegistration listener = CCNullSafety.getMap(listeners, key);
        if (listener != null) {
            listeners.remove(key);
            listener.remove();
        }
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // User Root
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void setupUserRootListener() {
        // Attaches at most one listener and needs userRef to be set, which both sign-in paths do
        // before calling this.
        if (this.userRootListener == null) {
            // The callback reaches the manager through a weak reference, so the listener does not
            // keep it reachable; if it has been collected, the snapshot is dropped.
            WeakReference weakSelf = new WeakReference(this);

            // MetadataChanges.INCLUDE also delivers snapshots whose only change is metadata, such
            // as a local write being confirmed by the server, so notifyAllManagersWithDict can run
            // again with unchanged data.
            userRootListener = this.userRef.addSnapshotListener(MetadataChanges.INCLUDE,(value, e) -> {
                if (e != null) {
                    CCLog.e("[Firestore]", "Failed to get user root: " + e.getMessage());
                    return;
                }

                if(value == null || !value.exists() || value.getData() == null) {
                    CCLog.e("[Firestore]", "User root is empty");
                    return;
                }

                ConcurrentHashMap<String, Object> userRootDict = new ConcurrentHashMap<>(value.getData());
                CCFirestoreManagerAndroid weakSelfStrongRef = (CCFirestoreManagerAndroid)weakSelf.get();
                if(weakSelfStrongRef == null){
                    CCLog.e("[Firestore]", "User root listener is null");
                    return;
                }
                // Mirrors setUserRootDataWithKey: the root document is decrypted, its "data" field
                // holds a JSON string, and that string is parsed back into the map handed to
                // notifyAllManagersWithDict.
                weakSelfStrongRef.notifyAllManagersWithDict(new Gson().fromJson(String.valueOf(weakSelfStrongRef.decryptDict(userRootDict).get("data")), ConcurrentHashMap.class));
            });
        }
    }

    @Override
    public void unSetupUserRootListener() {
        // Detaching and nulling the field lets a later setupUserRootListener attach to a new
        // userRef.
        if (this.userRootListener != null) {
            this.userRootListener.remove();
            this.userRootListener = null;
        }
    }

    @Override
    public void setUserRootDataWithKey(String key, Object data) {
        // A blank key, null data or sync being off leaves both the remote document and the
        // in-memory dictionary unchanged.
        if (CCNullSafety.nullOrEmpty(key) || data == null || !isSyncEnabled()) {
            return;
        }
        // The whole userRootDictionary is serialized on each call; e.g. setting "x" when it
        // already holds "y" writes both keys under "data".
        CCNullSafety.putMap(userRootDictionary, key, data);
        ConcurrentHashMap<String, Object> md = new ConcurrentHashMap<>();
        md.put("data", new Gson().toJson(userRootDictionary));
        ConcurrentHashMap<String, java.io.Serializable> d = this.encryptDict(md);

        // set without merge replaces the entire root document with the encrypted wrapper.
        this.userRef.set(d).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                CCLog.d("[Firestore]", "Set user root data with key: " + key);
            }
            else {
                CCLog.e("[Firestore]", "Failed to set user root data with key: " + key);
            }
        });
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Template Attachments
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public StorageReference templateAttachmentDirectoryRefWithUid(String templateUid) {
        // Storage path template-attachments/<stored uid>/<templateUid>, which depends on the uid
        // preference written at sign-in.
        String firestoreId = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_USER_FIRESTORE_ID);
        return this.storageReference().child("template-attachments").child(firestoreId).child(templateUid);
    }

    public StorageReference templateAttachmentRefWithUid(String templateUid, String uid) {
        // Each attachment is one file named by its uid inside the template's folder.
        return this.templateAttachmentDirectoryRefWithUid(templateUid).child(uid);
    }

    @Override
    public void downloadAttachmentsForTemplateWithUid(String templateUid, ArrayList attachmentUids, CCTemplateAttachmentDownloadBlock block) {
        // With sync off the block gets null rather than an empty map.
        if (!this.isSyncEnabled()) {
            block.call(null);
            return;
        }

        ConcurrentHashMap retMap = new ConcurrentHashMap<>();
        // The counter is sized to the uid count, each download success or failure decrements it
        // once, and the block gets retMap when all have reported; failed uids are simply missing
        // from the map.
        CCAtomicCounter counter = new CCAtomicCounter(attachmentUids.size(), ()-> block.call(retMap));

        if (attachmentUids.isEmpty()) {
            // Zero uids complete at once with an empty map.
            counter.complete();
            return;
        }
        for (Object uidObj : attachmentUids) {
            String uid = (String)uidObj;
            StorageReference ref = this.templateAttachmentRefWithUid(templateUid, uid);

            // 512 * 1024 * 50 = 26,214,400 bytes is the largest file getBytes will accept, the
            // same cap that uploads check in syncAttachmentsForTemplate; downloaded bytes are
            // decrypted before being stored.
            ref.getBytes(512 * 1024 * 50).addOnSuccessListener(bytes -> {
                retMap.put(uid, this.decryptAttachmentDataForFirestore(bytes));
                counter.decrementCounter();
            }).addOnFailureListener(e -> {
                CCLog.e("[Firestore][Storage]", "Failed to download file: " + uid + " " + e.getMessage());
                counter.decrementCounter();
            });
        }
    }

    @Override
    public void purgeFilesForTemplate(CCTemplate template, CCPurgeFilesSuccessBlock block) {
        // Sync being off counts as success, while a null template counts as failure.
        if (!this.isSyncEnabled()) {
            block.call(true);
            return;
        }
        if (template == null) {
            block.call(false);
            return;
        }
        StorageReference ref = this.templateAttachmentDirectoryRefWithUid(template.uuid);
        // The completion callback reads the directory reference through this weak reference; if it
        // is gone or any file delete failed, the block gets the success flag and the directory is
        // not deleted.
        final WeakReference weakRef = new WeakReference(ref);
        ref.listAll().addOnCompleteListener(task -> {
            // A failed listing is reported by the failure listener
            if (!task.isSuccessful()) {
                return;
            }

            AtomicBoolean success = new AtomicBoolean(true);

            // The counter is sized to the listed file count; once every file has reported, the
            // directory reference itself is deleted and the block reports true whether or not that
            // delete succeeded.
            CCAtomicCounter counter = new CCAtomicCounter(task.getResult().getItems().size(), ()-> {
                StorageReference sRef = (StorageReference) weakRef.get();
                if(sRef == null || !success.get()){
                    block.call(success.get());
                    return;
                }
                sRef.delete().addOnCompleteListener(task1 -> {
                    if(task1.isSuccessful())
                        CCLog.d("[Firestore][Storage]","Deleted directory: " + sRef.getName());
                    else
                        CCLog.e("[Firestore][Storage]","Failed to delete directory: " + sRef.getName());
                    block.call(true);
                });
            });

            if (task.isSuccessful()) {
                // An empty directory goes straight to the completion step.
                if (task.getResult().getItems().isEmpty()) {
                    counter.complete();
                    return;
                }

                task.getResult().getItems().forEach(storageRef -> storageRef.delete().addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        CCLog.d("[Firestore][Storage]", "Deleted file: " + storageRef.getName());
                    }
                    else {
                        CCLog.e("[Firestore][Storage]", "Failed to delete file: " + storageRef.getName());
                        // A single failed file delete makes the purge report false, since nothing
                        // here sets success back to true.
                        success.set(false);
                    }

                    counter.decrementCounter();
                }));
            }
        }).addOnFailureListener(e -> {
            CCLog.e("[Firestore][Storage]", "Failed to list files: " + e.getMessage());
            block.call(false);
        });
    }

    @Override
    public void syncAttachmentsForTemplate(CCTemplate template, CCPurgeFilesSuccessBlock block) {
        if (!this.isSyncEnabled()) {
            block.call(true);
            return;
        }
        if (template == null) {
            block.call(false);
            return;
        }

        // The purge runs first, so remote files no longer in the template's attachment list are
        // gone before the upload.
        this.purgeFilesForTemplate(template, result -> {
            if (result) {
                ArrayList<URI> attachmentURLs = template.getAttachmentURLs();

                AtomicBoolean success = new AtomicBoolean(true);
                // The counter is sized to the attachment count; each URL decrements it once,
                // whether skipped, failed on IO or finished uploading.
                CCAtomicCounter counter = new CCAtomicCounter(attachmentURLs.size(),()-> block.call(success.get()));

                if (attachmentURLs.isEmpty()) {
                    counter.complete();
                    return;
                }
                for (URI attachmentURL : attachmentURLs) {
                    try {

                        // Each file is read fully into memory and encrypted before upload.
                        byte[] byte64 = this.encryptAttachmentDataForFirestore(FileUtils.readFileToByteArray(new File(attachmentURL)));
                        // The attachment id is looked up in attNameToId by the file name, the last
                        // segment of the path.
                        String attID = (String) template.attNameToId().get(CanaryCoreUtilitiesManager.kUtils().getLastSegment(attachmentURL.getPath()));
                        // Files without an id, with no encrypted bytes, or over 26,214,400 bytes
                        // are not uploaded and mark failure.
                        if(CCNullSafety.nullOrEmpty(attID) || byte64 == null || byte64.length > (512 * 1024 * 50)){

                            CCLog.e("[Firestore][Storage]", "Failed to upload file: " + attID);
                            success.set(false);
                            counter.decrementCounter();
                            continue;
                        }

                        StorageReference ref = this.templateAttachmentRefWithUid(template.uuid,attID);
                        ref.putBytes(byte64).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                CCLog.d("[Firestore][Storage]", "Uploaded file: " + attID);
                                // Each finished upload sets success to its own outcome.
                                success.set(true);
                            }
                            else {
                                CCLog.e("[Firestore][Storage]", "Failed task to upload file: " + attID);
                                success.set(false);
                            }
                            counter.decrementCounter();
                        });
                    } catch (IOException e) {
                        // An IOException while reading the file counts as a failed attachment.
                        success.set(false);
                        counter.decrementCounter();
                    }
                }
            }
            else {
                CCLog.e("[Firestore][Storage]", "Failed to purge files");
                // When the purge fails, the block gets false and no uploads are attempted.
                block.call(false);
            }
        });
    }



    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Collections
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public CollectionReference collectionWithClass(Class syncableClass) {
        String collection = this.documentCollection(syncableClass);
        // A class without a collection name yields null; otherwise the name gets the same "_v2"
        // suffix under userRef as in collectionWithName.
        return collection == null ? null : this.userRef.collection(collection + "_v2");
    }

    public CollectionReference collectionWithName(String collectionName) {
        // Each per-user collection is the given name plus "_v2" under users/<uid>; e.g. "devices"
        // resolves to users/<uid>/devices_v2, and the result is null before sign-in.
        return this.userRef != null ? this.userRef.collection(collectionName + "_v2") : null;
    }



    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Firestore
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public FirebaseFirestore firestore() {
        if (this.ref == null) {
            // Double-checked lazy initialisation under the class lock; settings must be applied
            // before the instance is used, so they are set inside the lock before the field is
            // assigned.
            synchronized(CCFirestoreManagerAndroid.class) {
                if (this.ref == null) {
                    // Persistence keeps a local cache, so reads and listeners work offline and
                    // writes wait until the connection returns.
                    FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                            .setPersistenceEnabled(true).build();

                    FirebaseFirestore db  = FirebaseFirestore.getInstance(this.firestoreApp());
                    db.setFirestoreSettings(settings);
                    this.ref = db;
                }
            }
        }

        return this.ref;
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Storage
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public StorageReference storageReference() {
        // Returns a fresh root reference on each call, for the named app and a fixed bucket.
        return FirebaseStorage.getInstance(this.firestoreApp(), "gs://example-project.appspot.example").getReference();
    }
}
