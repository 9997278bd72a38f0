// Stand-in for MSAL (com.microsoft.identity.client:msal): a signed-in Microsoft account.
package com.microsoft.identity.client;

public interface IAccount {
    String getId();

    String getUsername();
}
