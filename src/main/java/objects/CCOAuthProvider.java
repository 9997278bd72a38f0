/*
 * Plain holder for one OAuth provider's client credentials, endpoint URLs, scope and name. The
 * constructor takes scope sixth, after redirectURL, and stores it in clientScope.
 */
package objects;

public class CCOAuthProvider {

    public String clientID;
    public String clientSecret;
    public String clientScope;
    public String authURL;
    public String tokenURL;
    public String redirectURL;
    public String providerName;

    public CCOAuthProvider(String clientID, String clientSecret, String authURL, String tokenURL, String redirectURL, String scope, String providerName) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.clientScope = scope;
        this.authURL = authURL;
        this.tokenURL = tokenURL;
        this.redirectURL = redirectURL;
        this.providerName = providerName;
    }
}
