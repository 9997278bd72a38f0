/*
 * Integer codes for an authentication provider; 0 means none and the providers take 1 through 5.
 */
package objects.enumerations;

public class AuthProvider {

    public final static int PROVIDER_NONE = 0;
    public final static int PROVIDER_GMAIL = 1;
    public final static int PROVIDER_OUTLOOK = 2;
    public final static int PROVIDER_YAHOO = 3;
    public final static int PROVIDER_EWS = 4;
    public final static int PROVIDER_GRAPH = 5;

}
