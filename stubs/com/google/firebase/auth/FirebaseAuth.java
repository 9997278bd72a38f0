// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): a plain sign-in service whose email
// accounts live in this process, one set per project; it signs in no one it has not created.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> instances = new HashMap<>();
    private static final Map<String, Map<String, String[]>> projects = new HashMap<>();

    /** email (lower case) to {uid, password} */
    private final Map<String, String[]> accounts;
    /**
     * Held only in memory, so it is lost when the process ends; the real service restores the
     * signed-in user on launch.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth(Map<String, String[]> accounts) {
        this.accounts = accounts;
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app.getName());
        if (auth == null) {
            Map<String, String[]> accounts = projects.get(app.projectKey());
            if (accounts == null) {
                accounts = new HashMap<>();
                projects.put(app.projectKey(), accounts);
            }
            auth = new FirebaseAuth(accounts);
            instances.put(app.getName(), auth);
        }
        return auth;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The email or password is empty."));
        }
        synchronized (accounts) {
            String[] account = accounts.get(email.toLowerCase());
            if (account == null) {
                return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
            }
            if (!password.equals(account[1])) {
                return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."));
            }
            return signedIn(account[0]);
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Any non-empty email and password pass here, while the real service rejects a malformed
        // email or a password under six characters.
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The email or password is empty."));
        }
        synchronized (accounts) {
            if (accounts.containsKey(email.toLowerCase())) {
                return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
            }
            String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            accounts.put(email.toLowerCase(), new String[]{uid, password});
            return signedIn(uid);
        }
    }

    /** The link must carry the one-time code of an email sign-in link; the account is made on first use. */
    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        // Only the presence of an oobCode is checked; the real service verifies the code and
        // refuses one already used.
        if (email == null || email.isEmpty() || link == null || Uri.parse(link).getQueryParameter("oobCode") == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The sign-in link is malformed or has expired."));
        }
        synchronized (accounts) {
            String[] account = accounts.get(email.toLowerCase());
            if (account == null) {
                account = new String[]{UUID.randomUUID().toString().replace("-", "").substring(0, 28), null};
                accounts.put(email.toLowerCase(), account);
            }
            return signedIn(account[0]);
        }
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(String uid) {
        FirebaseUser user = new FirebaseUser(uid);
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(() -> user);
    }
}
