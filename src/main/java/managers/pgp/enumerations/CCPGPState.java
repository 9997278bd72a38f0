/*
 * Int constants for three states, none, manual and automatic, numbered 0 to 2.
 */
package managers.pgp.enumerations;

public class CCPGPState {
    public static final int kPGPStateNone = 0;
    public static final int kPGPStateManual = 1;
    public static final int kPGPStateAutomatic = 2;
}
