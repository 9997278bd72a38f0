/*
 * Int constants for key types: any, secret, public and public-for-encryption, numbered 0 to 3.
 */
package managers.pgp.enumerations;

public class CCPGPKeyType {
    public static final int TYPE_ANY = 0;
    public static final int TYPE_SECRET = 1;
    public static final int TYPE_PUBLIC = 2;
    public static final int TYPE_PUBLIC_ENCRYPT = 3;
}
