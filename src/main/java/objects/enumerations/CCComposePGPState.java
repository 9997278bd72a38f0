/*
 * Integer codes for the PGP mode while composing: automatic, manual or off.
 */
package objects.enumerations;

public class CCComposePGPState {

    public final static int kComposePGPStateAuto = 0;
    public final static int kComposePGPStateManual = 1;
    public final static int kComposePGPStateOff = 2;

}
