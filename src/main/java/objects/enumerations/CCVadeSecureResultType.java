/*
 * Integer codes for a message scan result, split into standard values and custom values.
 */
package objects.enumerations;

public class CCVadeSecureResultType {

    // Standard values
    public final static int kVadeSecureResultTypeClean = 0;
    public final static int kVadeSecureResultTypeSpam = 1;
    public final static int kVadeSecureResultTypeMalware = 2;
    public final static int kVadeSecureResultTypeBounce = 3;

    /**
     * Values 4 and 5 are not assigned here, so the standard codes jump from 3 to 6.
     */
    public final static int kVadeSecureResultTypeSuspect = 6;

    /**
     * Codes 10 to 14 form a separate run after 6.
     */
    public final static int kVadeSecureResultTypeCommercialPCE = 10;
    public final static int kVadeSecureResultTypeCommercialMCE = 11;
    public final static int kVadeSecureResultTypeCommercialDCE = 12;
    public final static int kVadeSecureResultTypeCommunity = 13;
    public final static int kVadeSecureResultTypeTransactional = 14;

    // Custom values
    public final static int kVadeSecureResultTypePhishing = 101;
    /**
     * Custom values start at 101, well clear of the standard codes, which stop at 14.
     */
    public final static int kVadeSecureResultTypeScam = 102;

}
