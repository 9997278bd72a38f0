/*
 * Connects the app to Firebase Authentication, Realtime Database, Cloud Messaging and Crashlytics
 * on Android. Sign-in goes through authenticate, which creates the account when the user is not
 * found; didLoginWithUser then stores the user, builds the users/<uid> path and calls setup to
 * attach live listeners for each enabled session and for the contacts container. Per-session data
 * lives under containerId/MD5("Session_"+session); setKey and removeKey write it,
 * fetchObjectsForSession reads it once through the cachedUpdates map, and live listeners refresh
 * that cache and notify container delegates. Topic subscriptions are reconciled by validateTopics
 * on a serial topic queue once the messaging token arrives, and the hasAuthenticated and
 * isAuthenticating flags gate most database work.
 */
package core.shared;

import async.ParallelExecutor;
import async.SerialExecutor;

import classes.CCAtomicCounter;
import classes.blocks.CCCallbackBlock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import managers.CanaryCoreAccountsManager;
import managers.blocks.ThreadOrganizerCompletionBlock;
import managers.firebase.blocks.CCFirebaseAuthenticationBlock;
import managers.firebase.blocks.CCFirebaseDictBlock;
import managers.firebase.blocks.CCFirebaseKeyBlock;
import managers.firebase.blocks.CCFirebaseListBlock;
import managers.firebase.blocks.CCFirebaseOrderedDictBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CCPinnedObject;
import managers.server.CCSnooze;

import objects.CCSession;
import objects.exceptions.FirebaseAuthenticationException;

import shared.CCLog;
import shared.CCNotificationsManager;
import shared.impls.CCFirebaseManagerImplementation;
import shared.impls.CCUtilityManagerImplementation;

public class CCFirebaseManagerAndroid extends CCFirebaseManagerImplementation {

    /**
     * Messaging token, set only in the constructor's token callback and then passed to the
     * notifications manager.
     */
    private String fcmToken;
    /**
     * Signed-in user: set on login, cleared on a failed login or by updateCredentials, and loaded
     * by initializeSync from the current auth session.
     */
    FirebaseUser user;
    /**
     * Root database reference, created lazily by getDbRef; read it through getDbRef rather than
     * directly, because it stays null until the first call.
     */
    protected DatabaseReference ref;
    /**
     * Reference to users/<uid>, parent of the contacts container; it stays null until a login
     * succeeds or initializeSync finds a stored uid.
     */
    protected DatabaseReference userRef;

    public CCFirebaseManagerAndroid() {
        super();

        // initializeSync runs on the parallel executor, so it may still be running when the
        // constructor returns.
        initialize();

        fireQueue = new SerialExecutor("canary.firebase");
        topicQueue = new SerialExecutor("canary.firebase.topic");

        // Token retrieval is asynchronous, and validateTopics does nothing until
        // canSubscribeToTopics is set here. The queued validateTopics call then applies any topics
        // requested before the token arrived.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
            if (task.isSuccessful()) {
                this.fcmToken = task.getResult();
                this.canSubscribeToTopics = true;
                topicQueue.executeAsync(this::validateTopics);

                ParallelExecutor.kAsync().executeAsync(() -> {
                    String token = this.fcmToken;
                    CCLog.v("[Firebase]", "Device Token: " + token);
                    CCNotificationsManager.kNotifier().registerDeviceToken(token);
                });
            } else {
                CCLog.e("[Firebase]", "getInstanceId failed", task.getException());
            }
        });
    }

    @Override
    public void authenticate(CCFirebaseAuthenticationBlock block) {
        // Already signed in, or a sign-in in flight, returns a null error at once; in the
        // in-flight case null does not mean the pending sign-in succeeded.
        if (hasAuthenticated || isAuthenticating) {
            if (block != null) {
                block.call(null);
            }
            return;
        }

        // Cleared again by didLoginWithUser on every outcome except the not-found case, where it
        // stays set while the account is created.
        isAuthenticating = true;

        String email = firebaseUsername();
        String password = firebasePassword();

        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser user = task.getResult().getUser();
                        didLoginWithUser(user, null, block);
                    } else {
                        didLoginWithUser(null, task.getException(), block);
                    }
                });
    }

    @Override
    public void contactsWithCompletionBlock(CCFirebaseOrderedDictBlock completionBlock) {
        // Runs off the caller's thread because contactsContainer may call initializeSync
        // synchronously; if userRef is still null afterwards, the completion gets (null, null).
        ParallelExecutor.kAsync().executeAsync(() -> allObjectsInContainer(contactsContainer(), completionBlock));
    }

    @Override
    public void disableFirebaseForSession(String sessionId) {
        // Container names must match those used in enableFirebaseForSession so that each
        // registered listener is found and removed.
        this.unregisterListenerForSession(sessionId, "snooze");
        this.unregisterListenerForSession(sessionId, "pinned");
        this.unregisterListenerForSession(sessionId, "prefs");
        this.unregisterListenerForSession(sessionId, "tokens");
        this.unregisterListenerForSession(sessionId, "follow");
    }

    @Override
    public void enableFirebaseForSession(String sessionId) {
        // Each call returns without effect before authentication or when that session and
        // container already have a listener.
        this.registerListenerForSession(sessionId, "snooze");
        this.registerListenerForSession(sessionId, "pinned");
        this.registerListenerForSession(sessionId, "prefs");
        this.registerListenerForSession(sessionId, "tokens");
        this.registerListenerForSession(sessionId, "follow");
    }

    @Override
    public void fetchFollowForSession(String sessionId, CCFirebaseDictBlock block) {
        this.fetchObjectsForSession(sessionId, "follow", block::call);
    }

    @Override
    public void fetchObjectsForSession(String sessionId, String containerId, CCFirebaseDictBlock conversionBlock) {
        // A null session answers synchronously with an empty map and touches neither cache nor
        // database.
        if (sessionId == null) {
            conversionBlock.call(new ConcurrentHashMap<>());
            return;
        }

        // Get the hash
        String hash = CCUtilityManagerImplementation.kMD5("Session_" + sessionId);
        // The cache key is containerId + "_" + hash, e.g. "prefs_<hash>", the same key
        // registerListenerForSession writes, so a live listener keeps this cache current.
        ConcurrentHashMap<String, String> cached = null;

        String cacheKey = containerId + "_" + hash;
        if (cachedUpdates.get(cacheKey) != null) {
            cached = (ConcurrentHashMap<String, String>) cachedUpdates.get(cacheKey);
        }

        ConcurrentHashMap<String, String> finalCached = cached;
        // An empty cached map counts as a miss, so an empty container is read from the database on
        // every call.
        if (cached != null && !cached.isEmpty()) {
            // First attempt to access cached data
            conversionBlock.call(finalCached);
        } else {
            DatabaseReference ref = this.getDbRef().child(containerId).child(hash);
            if (ref != null) {
                // A one-time read; onCancelled only logs, so conversionBlock is not called when
                // the read is cancelled.
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        CCLog.d("[Firebase]", " Failed with error: " + databaseError);
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Handled on the serial fireQueue, the same queue the session listeners
                        // use, so cache writes from both apply one at a time in arrival order.
                        fireQueue.executeAsync(() -> {
                            // Values keep the raw database types (for example Long or Double) even
                            // though the cache elsewhere is typed as String values.
                            ConcurrentHashMap cached = new ConcurrentHashMap<>();
                            for (DataSnapshot item_snapshot : dataSnapshot.getChildren()) {
                                String key = item_snapshot.getKey();
                                Object value = item_snapshot.getValue();
                                cached.put(key, value);
                            }
                            String cacheKey = containerId + "_" + hash;
                            cachedUpdates.put(cacheKey, cached);
                            CCLog.d("[Firebase][" + containerId + "]", "Snapshot: fetchObjectsForSession" + cached);
                            conversionBlock.call(cached);
                        });
                    }
                });
            } else {
                conversionBlock.call(new ConcurrentHashMap<>());
            }
        }
    }

    @Override
    public void fetchPinnedObjectsForSession(String sessionId, CCFirebaseListBlock block) {
        // Each key is an item id and each value is the number written by registerPinnedState;
        // String.valueOf then Double.valueOf turn a stored Long 1 into "1" and then 1.0. A
        // non-numeric value throws NumberFormatException inside the callback.
        this.fetchObjectsForSession(sessionId, "pinned", objects -> {
            ArrayList<CCPinnedObject> pinnedObjects = new ArrayList<>();
            for (String key : objects.keySet()) {
                String value = String.valueOf(objects.get(key));
                CCPinnedObject pinned = CCPinnedObject.objectWithSession(sessionId, key, Double.valueOf(value));
                pinnedObjects.add(pinned);
            }

            block.call(pinnedObjects);
        });
    }

    @Override
    public void fetchPreferencesForSession(String sessionId, CCFirebaseDictBlock block) {
        this.fetchObjectsForSession(sessionId, "prefs", block::call);
    }

    @Override
    public void fetchSnoozeObjectsForSession(String sessionId, CCFirebaseListBlock block) {
        // Each value is the expiry written by registerSnoozeTime, converted through toString, so a
        // stored 1500.5 becomes 1500.5 again.
        this.fetchObjectsForSession(sessionId, "snooze", allActiveSnoozes -> {
            ArrayList<CCSnooze> snoozedObjects = new ArrayList<>();
            for (String key : allActiveSnoozes.keySet()) {
                CCSnooze snooze = CCSnooze.objectWithSession(sessionId, key, Double.valueOf(allActiveSnoozes.get(key).toString()));
                snoozedObjects.add(snooze);
            }

            block.call(snoozedObjects);
        });
    }

    @Override
    public void fetchTokensForSession(String sessionId, CCFirebaseDictBlock block) {
        this.fetchObjectsForSession(sessionId, "tokens", block::call);
    }

    @Override
    public void pinContact(String contact, Integer index) {
        // Contacts are keyed by the Base64 of the contact's UTF-8 bytes, e.g. "a" becomes "YQ==";
        // unpinContact uses the same encoding so both reach the same child. A null contact throws
        // here.
        byte[] bytes = (contact).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String encoded = java.util.Base64.getEncoder().encodeToString(bytes);
        // Writes the value 1 under the encoded key with index as its priority, and
        // allObjectsInContainer reads contacts back ordered by priority; the write result is
        // ignored.
        ParallelExecutor.kAsync().executeAsync(() -> setObject(1, index, encoded, contactsContainer(), (error) -> {
        }));
    }

    @Override
    public void purge() {
        super.purge();
    }

    @Override
    public void recordException(Exception exception) {
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override
    public void recordLog(String message) {
        // Null messages are dropped before they reach Crashlytics.
        if(message == null){
            return;
        }
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public void recordSignInFailLogs(ConcurrentHashMap failLogs) {
        // Keys are cast to String, so a non-String key throws ClassCastException; each entry
        // becomes one "key: value" Crashlytics log line.
        for (Object key : failLogs.keySet()) {
            Object object = key;
            String value = failLogs.get((String) object).toString();
            FirebaseCrashlytics.getInstance().log(object + ": " + value);
        }
    }

    @Override
    public void registerPinnedState(boolean pinned, String session, String key, CCFirebaseKeyBlock block) {
        // With the five-argument setKey, session fills the value slot and key fills the session
        // slot, so this writes "pinned"/MD5("Session_"+key)/session = 1; unpinning removes that
        // same child.
        if (pinned) {
            this.setKey(session, 1, key, "pinned", block);
        } else {
            this.removeKey(session, key, "pinned", block);
        }
    }

    @Override
    public void registerSnoozeTime(double expiresAt, String session, String objectId) {
        // An expiry of zero or less deletes the entry instead of storing it, so passing 0 clears a
        // snooze.
        if (expiresAt > 0) {
            this.setKey(session, expiresAt, objectId, "snooze");
        } else {
            this.removeKey(session, objectId, "snooze");
        }
    }

    @Override
    public void registerValue(String value, String session, String key) {
        this.setKey(session, value, key, "prefs");
    }

    @Override
    public void removeKey(String value, String session, String key, CCFirebaseKeyBlock block) {
        // Missing arguments produce a null error, the same as success, so callers cannot tell a
        // skipped removal from a completed one.
        if (value == null || session == null || key == null) {
            if (block != null) {
                block.call(null);
            }
            return;
        }
        // Unlike setKey, an unauthenticated call here reports null rather than
        // FirebaseAuthenticationException.
        if (!hasAuthenticated) {
            if (block != null) {
                block.call(null);
            }
            return;
        }

        String hash = CCUtilityManagerImplementation.kMD5("Session_" + session);
        // Removes key/MD5("Session_"+session)/value; the block receives the task's exception,
        // which is null on success.
        this.getDbRef().child(key).child(hash).child(value).removeValue().addOnCompleteListener((snapshot) -> {
            if (snapshot.isSuccessful()) {
                CCLog.d("[Firebase][" + key + "]", "Removed: " + value);
            } else {
                CCLog.d("[Firebase][" + key + "]", "Failed Remove: " + value);
            }
            if (block != null) {
                block.call(snapshot.getException());
            }
        });
    }

    @Override
    public void setKey(String value, Object date, String session, String key, CCFirebaseKeyBlock block) {
        // Missing arguments are reported as a null error without any write.
        if (value == null || date == null || session == null || key == null) {
            if (block != null) {
                block.call(null);
            }
            return;
        }
        // Writes require a completed sign-in; the block is told with
        // FirebaseAuthenticationException.
        if (!hasAuthenticated) {
            if (block != null) {
                block.call(new FirebaseAuthenticationException());
            }
            return;
        }

        String hash = CCUtilityManagerImplementation.kMD5("Session_" + session);
        // Stores date at key/hash/value, e.g. setKey("abc", 1, "s", "pinned", b) writes
        // pinned/MD5("Session_s")/abc = 1.
        this.getDbRef().child(key).child(hash).child(value).setValue(date).addOnCompleteListener((snapshot) -> {
            if (snapshot.isSuccessful()) {
                CCLog.d("[Firebase][" + key + "]", "Wrote: " + value + " " + date);
            } else {
                CCLog.d("[Firebase][" + key + "]", "Failed Write: " + value + " " + date);
            }
            if (block != null) {
                block.call(snapshot.getException());
            }
        });
    }

    @Override
    public void subscribeToTopic(String topic) {
        // Records only the wanted topic; the actual subscription happens later, when
        // validateTopics runs on the topic queue.
        subscribedTopics.add(topic);
        topicQueue.executeAsync(this::validateTopics);
    }

    @Override
    public void unpinContact(String contact) {
        byte[] bytes = (contact).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String encoded = java.util.Base64.getEncoder().encodeToString(bytes);
        // Deletes contacts/<Base64 of contact>, the same child that pinContact writes.
        ParallelExecutor.kAsync().executeAsync(() -> removeObjectForKey(encoded, contactsContainer(), (error) -> {
        }));
    }

    @Override
    public void unsubscribeFromTopic(String topic) {
        subscribedTopics.remove(topic);
        topicQueue.executeAsync(this::validateTopics);
    }

    @Override
    public void updateCredentials() {
        // Resetting both flags first stops authenticate from short-circuiting, so it signs in
        // again with the current credentials.
        this.hasAuthenticated = false;
        this.isAuthenticating = false;
        this.user = null;
        this.userRef = null;
        this.authenticate(null);
    }

    @Override
    public void validateTopics() {
        // Without a token this returns early; the constructor queues another run once the token
        // arrives.
        if (!this.canSubscribeToTopics) {
            CCLog.v("[Firebase]", "[PUSH][Topics] Cannot subscribe to topics without a token");
            return;
        }
        // The busy check and set happen under the lock so only one reconciliation runs at a time;
        // a caller arriving meanwhile simply returns, and the completion block reruns if the sets
        // still differ.
        synchronized (this) {
            if (this.isSubscribingToTopics) {
                return;
            }
            if (subscribedTopics.isEqual(successfulTopics)) {
                CCLog.v("[Firebase]", "[PUSH][Topics] Already subscribed to all topics");
                return;
            }
            this.isSubscribingToTopics = true;
        }

        // subs holds topics wanted but not yet confirmed, and fsubs holds topics confirmed but no
        // longer wanted; e.g. wanted {a,b} and confirmed {b,c} give subs {a} and fsubs {c}.
        HashSet<String> subs = new HashSet<>();
        HashSet<String> fsubs = new HashSet<>();
        for (Object object : subscribedTopics.iterableCopy()) {
            String topic = (String) object;
            if (!successfulTopics.contains(topic)) {
                subs.add(topic);
            }
        }
        for (Object object : successfulTopics.iterableCopy()) {
            String topic = (String) object;
            if (!subscribedTopics.contains(topic)) {
                fsubs.add(topic);
            }
        }

        // Runs once after every subscribe and unsubscribe task has finished. It clears the busy
        // flag before the recheck so that a queued rerun is not rejected.
        CCCallbackBlock counterCompleteBlock = () -> {
            CCLog.v("[Firebase]", "[PUSH][Topics] Finished subscribing to topics");
            CCLog.v("[Firebase]", "[PUSH][Topics] Subscribed to topics: " + successfulTopics.iterableCopy());
            synchronized (CCFirebaseManagerAndroid.this) {
                CCFirebaseManagerAndroid.this.isSubscribingToTopics = false;
            }
            if (!subscribedTopics.isEqual(successfulTopics)) {
                // We encountered some errors subscribing to topics or someone added a topic
                topicQueue.executeAsync(this::validateTopics);
            }
        };

        // Both lists can be empty even after the sets compared unequal if they changed between
        // that check and the copies; the completion still runs to clear the busy flag.
        if (subs.size() == 0 && fsubs.size() == 0) {
            counterCompleteBlock.call();
            return;
        }

        // The counter starts at the number of tasks, e.g. 2 for subs {a} and fsubs {c}; each
        // listener decrements it once, and reaching zero fires counterCompleteBlock.
        CCAtomicCounter counter = new CCAtomicCounter(subs.size() + fsubs.size(), new ThreadOrganizerCompletionBlock() {
            @Override
            public void call() {
                counterCompleteBlock.call();
            }
        });
        for (String topic : subs) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(task -> {
                        CCLog.d("[Firebase]", "Successfully subscribed to topic :" + topic + (task.getException() == null ? " - No error" : " - Error: " + task.getException()));
                        if (task.getException() != null) {
                            recordException(task.getException());
                        }
                        successfulTopics.add(topic);
                        counter.decrementCounter();
                    });
        }
        for (String topic : fsubs) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(task -> {
                        CCLog.d("[Firebase]", "Successfully unsubscribed from topic :" + topic + (task.getException() == null ? " - No error" : " - Error: " + task.getException()));
                        if (task.getException() != null) {
                            recordException(task.getException());
                        }
                        successfulTopics.remove(topic);
                        counter.decrementCounter();
                    });
        }
    }


    /**
     * A null reference answers (null, null) straight away, which happens when no user path exists
     * yet.
     */
    private void allObjectsInContainer(DatabaseReference ref, CCFirebaseOrderedDictBlock completion) {
        if (ref == null) {
            completion.call(null, null);
            return;
        }

        // Results go into a ConcurrentSkipListMap, which orders entries by key string; a cancelled
        // read yields null data together with the error.
        ref.orderByPriority().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ConcurrentSkipListMap<String, Object> newContacts = new ConcurrentSkipListMap<>();
                for (DataSnapshot item_snapshot : dataSnapshot.getChildren()) {
                    String key = item_snapshot.getKey();
                    newContacts.put(key, item_snapshot.getValue());
                }

                CCLog.d("[Firebase][" + ref + "]", "Snapshot: allObjectsInContainer " + newContacts);

                if (completion != null) {
                    completion.call(newContacts,null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (completion != null) {
                    completion.call(null, databaseError.toException());
                }
            }
        });
    }

    /**
     * Builds userRef on demand through a synchronous initializeSync; the result is null when no
     * uid has been stored yet.
     */
    private DatabaseReference contactsContainer() {
        if (userRef == null) {
            initializeSync();
        }
        if (userRef != null) {
            return userRef.child("contacts");
        }
        return null;
    }

    /**
     * Uses the same credentials as sign-in and funnels the result into didLoginWithUser, so
     * isAuthenticating stays true across the create step.
     */
    private void createUser(CCFirebaseAuthenticationBlock block) {
        String email = firebaseUsername();
        String password = firebasePassword();

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser user = task.getResult().getUser();
                        didLoginWithUser(user, null, block);
                    } else {
                        didLoginWithUser(null, task.getException(), block);
                    }
                });
    }

    private void didLoginWithUser(FirebaseUser user, Exception e, CCFirebaseAuthenticationBlock block) {
        // Only the ERROR_USER_NOT_FOUND code triggers account creation; other invalid-user codes
        // continue as ordinary failures.
        if (e instanceof FirebaseAuthInvalidUserException) {
            FirebaseAuthInvalidUserException exception = (FirebaseAuthInvalidUserException) e;
            if (exception.getErrorCode().equals("ERROR_USER_NOT_FOUND")) {
                // Create the user
                this.createUser(block);
                return;
            }
        }

        this.isAuthenticating = false;
        if (e != null) {
            CCLog.d("[Firebase]", "didLoginWithUser: " + e);
            this.user = null;

            // Unregister any listeners
            this.unsetup();

            if (block != null) {
                block.call(e);
            }
        } else {
            this.hasAuthenticated = true;
            this.user = user;
            // The uid is persisted so that initializeSync can rebuild userRef on the next launch
            // before any sign-in.
            CanaryCorePreferencesManager.kPreferences().setString(CanaryCorePreferencesManager.KEY_PREFS_USER_FID, this.user.getUid());

            // userRef must be set before setup, because registerListenerForContainer dereferences
            // it.
            this.userRef = this.getDbRef().child("users").child(this.user.getUid());

            // Add all of the required listeners
            this.setup();

            if (block != null) {
                block.call(null);
            }
        }
    }

    /**
     * Values are stringified with String.valueOf, so a Long 5 becomes "5" and nested maps become
     * their toString text; a child that throws is skipped and the rest are kept.
     */
    private void extractDataFromSnapshot(DataSnapshot dataSnapshot, CCFirebaseDictBlock completionBlock) {
        ConcurrentHashMap<String, String> snapshotData = new ConcurrentHashMap<>();

        for (DataSnapshot item_snapshot : dataSnapshot.getChildren()) {
            String key = item_snapshot.getKey();
            try {
                String value = String.valueOf(item_snapshot.getValue());
                snapshotData.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        completionBlock.call(snapshotData);
    }

    /**
     * Keeps the raw value types, and always reports a null error.
     */
    private void extractOrderedDataFromSnapshot(DataSnapshot dataSnapshot, CCFirebaseOrderedDictBlock completionBlock) {
        ConcurrentSkipListMap<String, Object> snapshotData = new ConcurrentSkipListMap<>();

        for (DataSnapshot item_snapshot : dataSnapshot.getChildren()) {
            snapshotData.put(item_snapshot.getKey(), item_snapshot.getValue());
        }

        completionBlock.call(snapshotData, null);
    }

    /**
     * Double-checked creation under the class lock; persistence must be enabled before the first
     * getReference on the database instance, which is why both calls happen together here.
     */
    private DatabaseReference getDbRef() {
        if (ref == null) {
            // Ensure that this is only called once.
            synchronized (CCFirebaseManagerAndroid.class) {
                if (ref == null) {
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    database.setPersistenceEnabled(true);
                    ref = database.getReference();
                }
            }
        }
        return ref;
    }

    /**
     * The listeners map holds both top-level container entries and per-session inner maps keyed by
     * session id.
     */
    private boolean hasListenerForContainer(String containerId) {
        return listeners.get(containerId) != null;
    }

    private boolean hasListenerForSession(String sessionId, String containerId) {
        return listeners.get(sessionId) != null && listeners.get(sessionId).get(containerId) != null;
    }

    private void initialize() {
        ParallelExecutor.kAsync().executeAsync(this::initializeSync);
    }

    /**
     * Acts only when a uid was stored by an earlier login. userRef is built even if getCurrentUser
     * is null, but firebaseDidLogin runs only for a signed-in user, and hasAuthenticated is not
     * set here, so writes stay refused until authenticate succeeds.
     */
    private void initializeSync() {
        if (CanaryCorePreferencesManager.kPreferences().doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_USER_FID)) {
            String fid = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_USER_FID);
            this.user = FirebaseAuth.getInstance().getCurrentUser();
            this.userRef = this.getDbRef().child("users").child(fid);

            if (user != null) {
                this.firebaseDidLogin();
            }
        }
    }

    /**
     * Reads the children under ref/key in priority order; null inputs answer (null, null).
     */
    private void objectForKey(String key, DatabaseReference ref, CCFirebaseOrderedDictBlock completion) {
        if (key == null || ref == null) {
            if (completion != null) {
                completion.call(null, null);
            }
            return;
        }

        DatabaseReference search = ref.child(key);
        if (search != null) {
            this.allObjectsInContainer(search, completion);
        }
    }

    /**
     * Attaches a live listener to users/<uid>/containerId; userRef must already be set, as setup
     * guarantees after didLoginWithUser.
     */
    private void registerListenerForContainer(String containerId) {
        if (hasListenerForContainer(containerId)) {
            return;
        }

        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                extractOrderedDataFromSnapshot(dataSnapshot, (data, error) -> {
                    try {
                        if (delegateForContainer(containerId) == null) {
                            CCLog.e("[FIREBASE]", "Container is missing for tag: " + containerId);
                        } else {
                            CCLog.d("[Firebase][" + containerId + "]", "Snapshot: registerListenerForContainer " + data);
                            // Looks up a public firebaseDidModifyContainer(String,
                            // ConcurrentSkipListMap) on the delegate's runtime class and passes it
                            // the key-sorted map; reflection failures are only printed.
                            Method notifyDelegate = delegateForContainer(containerId).getClass().getMethod("firebaseDidModifyContainer", String.class, ConcurrentSkipListMap.class);
                            if (notifyDelegate != null) {
                                notifyDelegate.invoke(delegateForContainer(containerId), containerId, data);
                            } else {
                                // The three-argument callback receives a null session and an
                                // unordered copy of the data.
                                ConcurrentHashMap<String, Object> legacyData = new ConcurrentHashMap<>();
                                legacyData.putAll(data.descendingMap());
                                delegateForContainer(containerId).firebaseDidModifyContainer(containerId, null, legacyData);
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CCLog.d("[Firebase][" + containerId + "]", "Could not register listener " + databaseError);
            }
        };

        userRef.child(containerId).orderByPriority().addValueEventListener(listener);
    }

    private void registerListenerForSession(String sessionId, String containerId) {
        // Before authentication this returns without effect; setup calls it only after
        // hasAuthenticated has been set.
        if (!hasAuthenticated) {
            return;
        }

        if (hasListenerForSession(sessionId, containerId) || sessionId == null || containerId == null) {
            return;
        }

        String hash = CCUtilityManagerImplementation.kMD5("Session_" + sessionId);
        // addValueEventListener returns the listener it was given, and that object is stored so it
        // can be removed later.
        ValueEventListener listener = this.getDbRef().child(containerId).child(hash).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every change, including the initial value, refreshes cachedUpdates under the
                // same key fetchObjectsForSession reads, so later fetches skip the network;
                // delegates receive the stringified map.
                fireQueue.executeAsync(() -> extractDataFromSnapshot(dataSnapshot, snapshotData -> {
                    CCLog.d("[Firebase][" + containerId + "]", "Snapshot: registerListenerForSession" + snapshotData);
                    String cacheKey = containerId + "_" + hash;
                    cachedUpdates.put(cacheKey, snapshotData);

                    if (delegateForContainer(containerId) != null) {
                        delegateForContainer(containerId).firebaseDidModifyContainer(containerId, sessionId, snapshotData);
                    }
                }));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CCLog.d("[Firebase][" + containerId + "]", "Failed to register ref: " + databaseError);
            }
        });

        // Nested layout: sessionId maps to containerId, which maps to the listener; the inner map
        // is created on first use.
        ConcurrentHashMap<String, ValueEventListener> sessionListeners = listeners.get(sessionId);
        if (sessionListeners == null) {
            sessionListeners = new ConcurrentHashMap<>();
            listeners.put(sessionId, sessionListeners);
        }
        sessionListeners.put(containerId, listener);
    }

    /**
     * Calls the three-argument removeKey once for each entry in keys.
     */
    private void removeKeys(Set<String> keys, String key, String value) {
        for (String current : keys) {
            removeKey(current, key, value);
        }
    }

    /**
     * Missing arguments or no sign-in give the completion a null error; only the sign-in case is
     * logged.
     */
    private void removeObjectForKey(String key, DatabaseReference ref, CCFirebaseKeyBlock completion) {
        if (key == null || ref == null || !hasAuthenticated) {
            if (!hasAuthenticated) {
                CCLog.d("[Firebase]", " Cannot utilize firebase db without authentication");
            }
            if (completion != null) {
                completion.call(null);
            }
            return;
        }
        ref.child(key).removeValue().addOnCompleteListener((snapshot) -> {
            if (completion != null) {
                completion.call(snapshot.getException());
            }
        });
    }

    /**
     * Calls the four-argument setKey once for each entry in keys.
     */
    private void setKeys(Set<String> keys, Object date, String session, String key) {
        for (String current : keys) {
            setKey(current, date, session, key);
        }
    }

    /**
     * insertAt becomes the child's priority, which is what orderByPriority in
     * allObjectsInContainer sorts by.
     */
    private void setObject(Object data, Integer insertAt, String key, DatabaseReference ref, CCFirebaseKeyBlock completion) {
        if (key == null || data == null || ref == null || !hasAuthenticated) {
            if (!hasAuthenticated) {
                CCLog.d("[Firebase]", " Cannot utilize firebase db without authentication");
            }
            if (completion != null) {
                completion.call(null);
            }
            return;
        }

        ref.child(key).setValue(data, insertAt).addOnCompleteListener((snapshot) -> {
            if (completion != null) {
                completion.call(snapshot.getException());
            }
        });
    }

    /**
     * Same as the other setObject, but without a priority.
     */
    private void setObject(Object data, String key, DatabaseReference ref, CCFirebaseKeyBlock completion) {
        if (key == null || data == null || ref == null || !hasAuthenticated) {
            if (!hasAuthenticated) {
                CCLog.d("[Firebase]", " Cannot utilize firebase db without authentication");
            }
            if (completion != null) {
                completion.call(null);
            }
            return;
        }

        ref.child(key).setValue(data).addOnCompleteListener((snapshot) -> {
            if (completion != null) {
                completion.call(snapshot.getException());
            }
        });
    }

    /**
     * Only enabled accounts get session listeners; the contacts listener and firebaseDidLogin
     * follow.
     */
    private void setup() {
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            this.enableFirebaseForSession(session.username());
        }
        this.registerListenerForContainer("contacts");
        this.firebaseDidLogin();
    }

    /**
     * Looks up the listener at the top level of the listeners map under containerId.
     */
    private void unregisterListenerForContainer(String containerId) {
        ValueEventListener listener = (ValueEventListener) listeners.get(containerId);
        if (listener == null) {
            return;
        }
        userRef.child(containerId).removeEventListener(listener);
    }

    /**
     * The hash is computed exactly as in registerListenerForSession so the listener is removed
     * from the same node.
     */
    private void unregisterListenerForSession(String sessionId, String containerId) {
        String hash = CCUtilityManagerImplementation.kMD5("Session_" + sessionId);
        if (listeners.get(sessionId) != null) {
            ValueEventListener listener = (ValueEventListener) listeners.get(sessionId).get(containerId);
            if (listener != null) {
                this.getDbRef().child(containerId).child(hash).removeEventListener(listener);
            }
        }
    }

    /**
     * Goes through allAccounts rather than enabledAccounts, so listeners for accounts disabled
     * since setup are removed too.
     */
    private void unsetup() {
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().allAccounts) {
            this.disableFirebaseForSession(session.username());
        }
        this.unregisterListenerForContainer("contacts");
    }
}
