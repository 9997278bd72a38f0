// Stand-in for MSAL (com.microsoft.identity.client:msal): how the sign-in page prompts.
package com.microsoft.identity.client;

public enum Prompt { LOGIN }
