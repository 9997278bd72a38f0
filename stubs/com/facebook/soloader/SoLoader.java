// Stand-in for SoLoader (com.facebook.soloader:soloader): the project loads no native library through it, and a
// JVM host has none of the app's to unpack, so init only has to be callable.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
