package shared.impls;

/**
 * A platform OAuth state (tokens and their expiry). initAuthState and initWithJson make a new one
 * from the platform's own state object or from jsonSerializeString's text.
 */
public abstract class CCAuthStateImplementation {
    public abstract String getAccessToken();

    public abstract Long getAccessTokenExpirationTime();

    public abstract String getIDToken();

    public abstract String getRefreshToken();

    public abstract CCAuthStateImplementation initAuthState(Object authState);

    public abstract CCAuthStateImplementation initWithJson(String json);

    public abstract String jsonSerializeString();
}
