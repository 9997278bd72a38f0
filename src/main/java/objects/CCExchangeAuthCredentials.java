/*
 * Supplies EWS credentials that attach one fixed OAuth access token to every outgoing web request.
 */
package objects;

import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;

/**
 * EWS credentials that sign each request with an OAuth access token.
 */
public class CCExchangeAuthCredentials extends ExchangeCredentials {
    private final String accessToken;

    public CCExchangeAuthCredentials(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void prepareWebRequest(HttpWebRequest request) {
        // The token is used exactly as passed to the constructor and is not refreshed here.
        request.getHeaders().put("Authorization", "Bearer " + accessToken);
    }
}
