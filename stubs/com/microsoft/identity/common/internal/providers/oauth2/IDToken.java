// Stand-in for MSAL's common library (com.microsoft.identity:common): reads the claims of an OpenID Connect ID token
// (a JWT: the claims are the base64url JSON of its second part; the signature is not checked, as the library does not).
package com.microsoft.identity.common.internal.providers.oauth2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IDToken {
    private final Map<String, Object> claims = new HashMap<>();

    public IDToken(String rawIdToken) {
        String[] parts = rawIdToken == null ? new String[0] : rawIdToken.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("The ID token is not a JWT");
        }
        try {
            JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                claims.put(key, json.get(key));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The ID token's claims can't be read", e);
        }
    }

    public Map<String, ?> getTokenClaims() {
        return claims;
    }
}
