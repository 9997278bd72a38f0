// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links): the deep link an opened dynamic link carries.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface PendingDynamicLinkData {
    Uri getLink();
}
