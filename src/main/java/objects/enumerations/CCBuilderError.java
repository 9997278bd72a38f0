/*
 * Integer error codes for building a message, where 0 means no error and each nonzero value from 1
 * through 8 names one failed check.
 */
package objects.enumerations;

public class CCBuilderError {

    public final static int CC_ERROR_NONE = 0;
    public final static int CC_ERROR_MISSING_TO = 1;
    public final static int CC_ERROR_TO_INVALID = 2;
    public final static int CC_ERROR_MISSING_FROM = 3;
    public final static int CC_ERROR_MISSING_SUBJECT = 4;
    public final static int CC_ERROR_MISSING_ATTACHMENT = 5;
    public final static int CC_ERROR_WRONG_ATTACHMENT = 6;
    public final static int CC_ERROR_SUSPICIOUS_BODY = 7;
    public final static int CC_ERROR_SIZE = 8;

}
