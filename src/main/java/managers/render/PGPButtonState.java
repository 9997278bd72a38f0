/*
 * Integer codes for which PGP action button to show: none, add secret keys, add public keys, add
 * password or waiting.
 */
package managers.render;

/**
 * PGP Button States
 *
 */
public class PGPButtonState {

    public static final int PGP_STATE_NONE = 0; // No button
    public static final int PGP_STATE_ADD_SECRET_KEYS = 1;
    public static final int PGP_STATE_ADD_PUBLIC_KEYS = 2;
    public static final int PGP_STATE_ADD_PASSWORD = 3;
    public static final int PGP_STATE_WAITING = 4;

}
