// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links): short links are made and
// resolved in this process; an intent that carries none of them yields no link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    /** short link to the deep link it opens */
    final Map<Uri, Uri> shortLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link;
        synchronized (shortLinks) {
            link = intent == null || intent.getData() == null ? null : shortLinks.get(intent.getData());
        }
        return Tasks.forResult(link == null ? null : () -> link);
    }
}
