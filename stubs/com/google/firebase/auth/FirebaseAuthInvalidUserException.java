// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): the account is unknown or disabled.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
