// Stand-in for MSAL (com.microsoft.identity.client:msal): an app that keeps several accounts.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException, InterruptedException;

    PublicClientApplication.PublicClientApplicationConfiguration getConfiguration();
}
