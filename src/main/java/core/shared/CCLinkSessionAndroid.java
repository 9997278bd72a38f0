/*
 * Per-account Firestore session for the Android build. Each instance made through initLinkSession
 * registers its own named Firebase app, keyed by a value derived from the lower-cased username, so
 * several accounts keep separate auth and Firestore state. Many methods read a per-user document
 * from a collection (users, admin, payments, extension, search, send-later-users, status) and pass
 * its auth_key field, or null, to a completion block; some keys are also cached in fields and
 * preferences. Snapshot listeners on the payments, admin and send-later documents act only when
 * mod_key changes. They then trigger purchase, shared inbox or send-later refreshes on the
 * executor.
 */
package core.shared;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import core.managers.CanaryCoreContextManager;

import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreReferralManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreSharedInboxManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;

import org.json.JSONObject;

import shared.CCLog;
import shared.CCPurchaseManager;
import shared.blocks.CCAccessKeyCompletionBlock;
import shared.blocks.CCAuthKeyCompletionBlock;
import shared.blocks.CCStatusHiddenBlock;
import shared.impls.CCLinkSessionImplementation;
import shared.impls.CCUtilityManagerImplementation;
import shared.impls.blocks.CCSignInWithEmailLinkCompletionBlock;

public class CCLinkSessionAndroid extends CCLinkSessionImplementation {

    /**
     * Sets no username and registers no Firebase app; calling initLinkSession on it produces a
     * working session.
     */
    public CCLinkSessionAndroid() {
    }

    private CCLinkSessionAndroid(String username) {
        this.username = username;
        // The app name is derived from the lower-cased username, so the same account in any letter
        // case maps to one Firebase app.
        appname = CCUtilityManagerImplementation.kMD5(username.toLowerCase());

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(kFirestoreApiKey())
                .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .setStorageBucket("YOUR_FIREBASE_STORAGE_BUCKET")
                .build();

        // initializeApp throws when an app with this name already exists. The exception is printed
        // and ignored, so a second session for the same account reuses the existing app through
        // FirebaseApp.getInstance.
        try {
            FirebaseApp.initializeApp(CanaryCoreContextManager.kApplicationContext(), options, appname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // authenticate runs only after the app is registered, because firestoreAuth looks the app
        // up by name.
        authenticate();
    }

    private DocumentReference adminDocRef() {
        // The admin and payments documents are keyed by the lower-cased username. The users,
        // extension, search, send-later-users and status documents use the username as stored.
        return firestore().collection("admin").document(username.toLowerCase());
    }

    @Override
    public void acceptInvitationIfNeeded() {
        // Exits early unless the referral manager reports an invitation to accept.
        if (!CanaryCoreReferralManager.kRefer().shouldAcceptInvitation()) return;
        withAuthKey(value -> {
            // No accept request is sent without an auth key.
            if (value == null || value.length() == 0) return;
            // The request body carries the user, its auth key, this device, the invite ID, the
            // account hashes and the app-opened timestamp.
            JSONObject object = new JSONObject();
            CCNullSafety.putInJSONObject(object, "user", username);
            CCNullSafety.putInJSONObject(object, "auth_key", value);
            CCNullSafety.putInJSONObject(object, "device_id", CanaryCorePreferencesManager.kPreferences().deviceID());
            CCNullSafety.putInJSONObject(object, "invite_id", CanaryCoreReferralManager.kRefer().getInvitedID());
            CCNullSafety.putInJSONObject(object, "hashes", accountHashes());
            CCNullSafety.putInJSONObject(object, "ts", CCPurchaseManager.kPurchase().appOpenedDate());
            CanaryCoreNetworkManager.kNetwork().post("https://invite.app.example/referral/accept", object, (l, s) -> {
                JSONObject js = CCNullSafety.newJSONObject(s);
                // Only a parseable response with no error value counts. Its status integer goes to
                // the referral manager; any other outcome is only logged.
                if (js != null && l == null) {
                    int status = CCNullSafety.getJSONInt(js, "status");
                    CCLog.d("[Referral][Accept] Response:", Integer.toString(status));
                    CanaryCoreReferralManager.kRefer().invitationAccepted(status);
                } else {
                    CCLog.d("[Referral][Accept] Failed:", String.valueOf(l));
                }
            });
        });
    }

    @Override
    public void getAccessKey(String id, CCAccessKeyCompletionBlock block) {
        // Each key lookup opens with the same guard: the username must be a non-empty valid email
        // without a slash, because it becomes a Firestore document ID and a slash would be read as
        // a path separator.
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[AccessKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        // Reads users/<username>/objects/<id> and returns its key field, or null when the read
        // fails.
        objectsRef().document(id).get().addOnCompleteListener(l -> {
            block.call(l.isSuccessful() ? (String) CCNullSafety.getMap(l.getResult().getData(), "key") : null);
        });
    }

    @Override
    public void getAdminAuthKey(CCAuthKeyCompletionBlock block) {
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[Admin][AuthKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        // Lookup order is the in-memory key, then the preference store (only when authenticated),
        // then the admin document, whose value is saved for later calls.
        if (!CCNullSafety.nullOrEmptyString(adminAuthKey)) {
            block.call(adminAuthKey);
            return;
        }

        if (!isAuthenticated) {
            CCLog.d("[Admin][AuthKey]", "isAuthenticated: false");
            block.call(null);
            return;
        }

        adminAuthKey = CanaryCorePreferencesManager.kPreferences().stringForKey(adminAuthPrefKey());
        if (!CCNullSafety.nullOrEmptyString(adminAuthKey)) {
            block.call(adminAuthKey);
            return;
        }

        adminDocRef().get().addOnCompleteListener(l -> {
            if(l.isSuccessful()) {
                // The fetched value is stored and saved even when the field is absent, in which
                // case getString yields null.
                adminAuthKey = l.getResult().getString("auth_key");
                saveAdminAuthKey(adminAuthKey);
                block.call(adminAuthKey);
            } else {
                block.call(null);
            }
        });
    }

    @Override
    protected void getAuthKey(CCAuthKeyCompletionBlock block) {
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[AuthKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        docRef().get().addOnCompleteListener(l -> {
            // On a failed read, the previously held auth key, possibly null, is passed on
            // unchanged.
            if (l.isSuccessful()) authKey = l.getResult().getString("auth_key");
            block.call(authKey);
        });
    }

    @Override
    public void getPaymentAuthKey(CCAuthKeyCompletionBlock block) {
        // Returns a fixed non-empty string without any lookup.
        block.call("No need for android");
    }

    private DocumentReference paymentsDocRef() {
        return firestore().collection("payments").document(username.toLowerCase());
    }

    private DocumentReference receiptsDocRef() {
        return firestore().collection("extension").document(username);
    }

    @Override
    public void getPaymentsAuthKey(CCAuthKeyCompletionBlock block) {
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[Payments][AuthKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        // Uses the same layered lookup as getAdminAuthKey, against the payments document and its
        // own preference key.
        if (!CCNullSafety.nullOrEmptyString(paymentsAuthKey)) {
            block.call(paymentsAuthKey);
            return;
        }

        if (!isAuthenticated) {
            CCLog.d("[Payments][AuthKey]", "isAuthenticated: false");
            block.call(null);
            return;
        }

        paymentsAuthKey = CanaryCorePreferencesManager.kPreferences().stringForKey(paymentsAuthPrefkey());
        if (!CCNullSafety.nullOrEmptyString(paymentsAuthKey)) {
            block.call(paymentsAuthKey);
            return;
        }

        paymentsDocRef().get().addOnCompleteListener(l -> {
            if(l.isSuccessful()) {
                paymentsAuthKey = l.getResult().getString("auth_key");
                savePaymentsAuthKey(paymentsAuthKey);
                block.call(paymentsAuthKey);
            } else {
                block.call(null);
            }
        });
    }

    @Override
    public void getReceiptsAuthKey(CCAuthKeyCompletionBlock block) {
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[Receipts][AuthKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        // A held receipts key short-circuits the read; the key fetched below goes to the caller
        // without being stored.
        if (!CCNullSafety.nullOrEmptyString(receiptsAuthKey)) {
            block.call(receiptsAuthKey);
            return;
        }

        receiptsDocRef().get().addOnCompleteListener(l -> {
            if (l.isSuccessful()) block.call(l.getResult().getString("auth_key"));
            else block.call(null);
        });
    }

    @Override
    public void getSearchAuthKey(CCAuthKeyCompletionBlock block) {
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[Status][AuthKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        searchDocRef().get().addOnCompleteListener(l -> {
            // The fetched key is stored in searchAuthKey and handed to the block in one
            // expression.
            if (l.isSuccessful()) block.call(searchAuthKey = l.getResult().getString("auth_key"));
            else block.call(null);
        });
    }

    @Override
    public void getSendLaterAuthKey(CCAuthKeyCompletionBlock block) {
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[Status][AuthKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        sendLaterDocRef().get().addOnCompleteListener(l -> {
            // As with search, the fetched key is also kept in sendLaterAuthKey.
            if (l.isSuccessful()) block.call(sendLaterAuthKey = l.getResult().getString("auth_key"));
            else block.call(null);
        });
    }

    @Override
    public void getStatusAuthKey(CCAuthKeyCompletionBlock block) {
        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[Status][AuthKey]", "Invalid username: " + (username != null ? username : "null"));
            block.call(null);
            return;
        }

        statusDocRef().get().addOnCompleteListener(l -> {
            if(l.isSuccessful()) {
                statusAuthKey = l.getResult().getString("auth_key");
            }
            // A failed read passes on whatever status key was held before.
            block.call(statusAuthKey);
        });
    }

    @Override
    public CCLinkSessionImplementation initLinkSession(String username) {
        return new CCLinkSessionAndroid(username);
    }

    @Override
    public boolean isUserSignIn() {
        // True when this session's named app has a signed-in Firebase user.
        return firestoreAuth().getCurrentUser() != null;
    }

    @Override
    public void isUserStatusHidden(CCStatusHiddenBlock block) {
        // Without a status key, the held hidden flag is returned at once, before any username
        // check.
        if(CCNullSafety.nullOrEmptyString(statusAuthKey)) {
            block.call(isUserStatusHidden);
            return;
        }

        if (CCNullSafety.nullOrEmptyString(username) || !CanaryCoreUtilitiesManager.kUtils().isEmailValid(username) || username.contains("/")) {
            CCLog.d("[Status][AuthKey]", "isUserStatusHidden Invalid username: " + (username != null ? username : "null"));
            block.call(false);
            return;
        }

        statusDocRef().get().addOnCompleteListener(l -> {
            if(l.isSuccessful()) {

            }
            // Whether or not the read succeeds, the block receives the current value of the hidden
            // flag field.
            block.call(isUserStatusHidden);
        });
    }

    CollectionReference objectsRef() {
        return docRef().collection("objects");
    }

    @Override
    public Object paymentsListener() {
        // The returned registration is the one CCLinkManagerAndroid keeps and later removes; each
        // callback's work is moved onto the executor.
        return paymentsDocRef().addSnapshotListener((value, error) -> {
            executor().executeAsync(() -> {
                if (error != null) return;
                if (value == null) return;
                if (value.getData() == null) return;

                String modKey = (String) value.getData().get("mod_key");
                Object obj = value.getData().get("device_id");
                // A missing device_id becomes an empty string, so the equals check below never
                // gets null.
                String device_id = obj == null ? "" : (String) obj;

                // Snapshots whose mod_key equals the last seen one, including null twice, are
                // ignored.
                if (CCNullSafety.nullSafeEquals(paymentsModKey, modKey)) return;
                paymentsModKey = modKey;

                // The mod key is recorded before this check, so a change written by this same
                // device is consumed without triggering a refetch.
                if (CanaryCorePreferencesManager.kPreferences().deviceID().equals(device_id)) return;

                // Forces a fresh server fetch. isPurchasing stays true until the completion clears
                // it and rechecks the receipt.
                CCPurchaseManager.kPurchase().setIsAlreadyFetchedFromServer(false);
                CCPurchaseManager.kPurchase().setIsPurchasing(true);
                CCPurchaseManager.kPurchase().serverPurchaseWithCompletion((p, s, b) -> {
                    CCPurchaseManager.kPurchase().setIsPurchasing(false);
                    CCPurchaseManager.kPurchase().checkReceipt();
                });
            });
        });
    }

    @Override
    public void setupAdminListener() {
        // The map key here is the username plus _admin, distinct from the bare username used by
        // the send-later listener, so both listeners coexist and each is registered at most once
        // per account.
        if (CCNullSafety.getMap(listeners, username + "_admin") != null) return;

        ListenerRegistration listener = adminDocRef().addSnapshotListener((value, error) -> {
            executor().executeAsync(() -> {
                if (error != null) {
                    return;
                }
                if (value == null) {
                    return;
                }
                if (value.getData() == null) {
                    return;
                }

                String modKey = (String) value.getData().get("mod_key");

                // Go ahead only if the mod key changed since the last snapshot
                if (CCNullSafety.nullSafeEquals(adminModKey, modKey)) return;
                adminModKey = modKey;

                // A changed admin mod_key triggers a shared inbox sync for this account.
                CanaryCoreSharedInboxManager.kSharedInbox().syncSharedInboxForSession(username);
            });
        });
        CCNullSafety.putMap(listeners, username + "_admin", listener);
    }

    private DocumentReference searchDocRef() {
        return firestore().collection("search").document(username);
    }

    @Override
    public void setupSendLaterListener() {
        if (CCNullSafety.getMap(listeners, username) != null) return;

        ListenerRegistration listener = sendLaterDocRef().addSnapshotListener((value, error) ->{
            executor().executeAsync(() -> {
                if (error != null) {
                    return;
                }
                if (value == null) {
                    return;
                }
                if (value.getData() == null) {
                    return;
                }

                String modKey = (String) value.getData().get("mod_key");

                // Go ahead only if the mod key changed since the last snapshot
                if (CCNullSafety.nullSafeEquals(sendLaterModKey, modKey)) return;
                sendLaterModKey = modKey;

                // A changed send-later mod_key refreshes this account's send-later data.
                CanaryCoreSendLaterManager.kSendLater().refreshForSession(username);
            });
        });
        CCNullSafety.putMap(listeners, username, listener);
    }

    private DocumentReference sendLaterDocRef() {
        return firestore().collection("send-later-users").document(username);
    }

    private DocumentReference statusDocRef() {
        return firestore().collection("status").document(username);
    }

    @Override
    protected void signInWithEmailLink(String email, String link, CCSignInWithEmailLinkCompletionBlock completion) {
        // Signs in with the session username rather than the email argument, and reports only
        // success or failure.
        firestoreAuth().signInWithEmailLink(this.username, link).addOnCompleteListener(l -> {
            completion.call(l.isSuccessful());
        });
    }

    @Override
    protected void signOut() {
        firestoreAuth().signOut();
        // Only the user auth key is cleared; the other held keys remain.
        authKey = null;
    }

    private DocumentReference docRef() {
        return firestore().collection("users").document(username);
    }

    private FirebaseFirestore firestore() {
        // Firestore and Auth instances are looked up on each call from the named app registered in
        // the constructor.
        return FirebaseFirestore.getInstance(firestoreApp());
    }

    private FirebaseApp firestoreApp() {
        return FirebaseApp.getInstance(appname);
    }

    private FirebaseAuth firestoreAuth() {
        return FirebaseAuth.getInstance(firestoreApp());
    }
}
