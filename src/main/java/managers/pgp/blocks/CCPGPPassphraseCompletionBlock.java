/*
 * Callback passing a java.lang.Error rather than an Exception, a password and an int hash.
 */
package managers.pgp.blocks;

public interface CCPGPPassphraseCompletionBlock {
    void call(Error error, String password, int hashedPassword);
}
