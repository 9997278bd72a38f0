// Stand-in for MSAL's common library (com.microsoft.identity:common): its HTTP response cache (the stand-in makes no requests to cache).
package com.microsoft.identity.common.internal.net.cache;

import java.io.File;

public class HttpCache {
    public static boolean initialize(File cacheDirectory) {
        return true;
    }
}
