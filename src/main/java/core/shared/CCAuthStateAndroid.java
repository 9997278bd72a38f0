/*
 * Adapts an AppAuth AuthState to the shared auth-state type, passing token reads and JSON
 * serialization straight to the wrapped object. Instances come from an existing AuthState or from
 * its JSON form.
 */
package core.shared;

import net.openid.appauth.AuthState;

import org.json.JSONException;

import shared.impls.CCAuthStateImplementation;

public class CCAuthStateAndroid extends CCAuthStateImplementation {

    public AuthState auth;
    public CCAuthStateAndroid() {}
    public CCAuthStateAndroid(AuthState auth) {
        this.auth = auth;
    }
    /**
     * If the JSON is malformed, the exception is printed and auth stays null, so the accessors
     * below then throw a NullPointerException.
     */
    public CCAuthStateAndroid(String json) {
        try {
            auth = AuthState.jsonDeserialize(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAccessToken() {
        return auth.getAccessToken();
    }

    @Override
    public Long getAccessTokenExpirationTime() {
        return auth.getAccessTokenExpirationTime();
    }

    public AuthState getAuthStateAndroid() {
        return auth;
    }

    @Override
    public String getIDToken() {
        return auth.getIdToken();
    }

    @Override
    public String getRefreshToken() {
        return auth.getRefreshToken();
    }

    /**
     * authState must be an AuthState, or the cast throws ClassCastException.
     */
    @Override
    public CCAuthStateImplementation initAuthState(Object authState) {
        return new CCAuthStateAndroid((AuthState) authState);
    }

    @Override
    public CCAuthStateImplementation initWithJson(String json) {
        return new CCAuthStateAndroid(json);
    }

    @Override
    public String jsonSerializeString() {
        return auth.jsonSerializeString();
    }
}
