// Stand-in for Firebase core (com.google.firebase:firebase-common): the base of the services' errors.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
