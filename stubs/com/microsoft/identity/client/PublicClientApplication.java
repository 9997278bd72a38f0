// Stand-in for MSAL (com.microsoft.identity.client:msal): a plain sign-in stand-in. It has no Microsoft identity
// service to reach, so it holds no accounts and every interactive or silent token request ends in an MsalException.
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

import java.net.MalformedURLException;
import java.net.URL;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    static final String NO_SERVICE = "unknown_error";

    private PublicClientApplication() {
    }

    /**
     * The configuration file is never read, so onError is never called here, whereas MSAL loads
     * the app's settings from that file and reports a bad one through onError.
     */
    public static void create(Context context, int configFileResourceId, IPublicClientApplication.ApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        parameters.callback.onError(new MsalException(NO_SERVICE, "No Microsoft identity service is available"));
    }

    @Override
    public IAccount getAccount(String identifier) {
        return null;
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException {
        throw new MsalException(NO_SERVICE, "No account is signed in");
    }

    @Override
    public PublicClientApplicationConfiguration getConfiguration() {
        return new PublicClientApplicationConfiguration();
    }

    public static class PublicClientApplicationConfiguration {
        public Authority getDefaultAuthority() {
            return new Authority();
        }
    }

    public static class Authority {
        public URL getAuthorityURL() throws MalformedURLException {
            return new URL("https://login.microsoftonline.com/common");
        }
    }
}
