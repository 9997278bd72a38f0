/*
 * Integer mode codes; LastUsed names a preference choice that the fallback logic never returns.
 */
package managers.preferences.enumeration;

public class EncryptionMode {
    public static final int kEncryptionModeNone = 0;
    public static final int kEncryptionModePGP = 1;
    public static final int kEncryptionModeCanaryCrypt = 2;
    public static final int kEncryptionModeLastUsed = 3;
}
