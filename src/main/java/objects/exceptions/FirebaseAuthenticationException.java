/*
 * Checked exception whose default message says Firebase has not authenticated.
 */
package objects.exceptions;

public class FirebaseAuthenticationException extends Exception {
    public FirebaseAuthenticationException() { super("Firebase has not authenticated"); }
}
