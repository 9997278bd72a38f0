package classes.enumerations;

/*
 * Class that defines the receipt delay states
 */

public class CCReceiptDelayType {
    /**
     * Plain int constants 0 to 2, so any int compiles where these are expected.
     */
    public static final int kReceiptDelayPreSending = 0;
    public static final int kReceiptDelaySuccess = 1;
    public static final int kReceiptDelayFailure = 2;
}
