/*
 * Int constants for six key sources, numbered 0 to 5, with getName and getKeySource converting
 * between each constant and its display name. The two methods are inverses over 0 to 5; constant 0
 * maps to the name "SKS".
 */
package managers.pgp.enumerations;

public class CCPGPKeySource {
    public static final int PGP_KEY_SOURCE_MIT = 0;
    public static final int PGP_KEY_SOURCE_KEYBASE = 1;
    public static final int PGP_KEY_SOURCE_CANARY = 2;
    public static final int PGP_KEY_SOURCE_PROTONMAIL = 3;
    public static final int PGP_KEY_SOURCE_OPENPGP = 4;
    public static final int PGP_KEY_SOURCE_ENTERPRISE = 5;

    /**
     * Unlisted values, including negatives, fall through the switch and yield "Unknown".
     */
    public static String getName(int _sourcePGPService) {
        switch (_sourcePGPService) {
            case 0:
                return "SKS";
            case 1:
                return "Keybase";
            case 2:
                return "Canary";
            case 3:
                return "ProtonMail";
            case 4:
                return "OpenPGP";
            case 5:
                return "Enterprise";
        }

        return "Unknown";
    }

    /**
     * A String switch throws NullPointerException on null; matching is exact and case-sensitive,
     * so "keybase" returns -1.
     */
    public static int getKeySource(String serviceName) {
        switch (serviceName) {
            case "SKS":
                return PGP_KEY_SOURCE_MIT;
            case "Keybase":
                return PGP_KEY_SOURCE_KEYBASE;
            case "Canary":
                return PGP_KEY_SOURCE_CANARY;
            case "ProtonMail":
                return PGP_KEY_SOURCE_PROTONMAIL;
            case "OpenPGP":
                return PGP_KEY_SOURCE_OPENPGP;
            case "Enterprise":
                return PGP_KEY_SOURCE_ENTERPRISE;
        }

        return -1;
    }
}
