// Stand-in (stubs/): dynamic links service; the link is the data URI of the starting Intent, if it has one.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FirebaseDynamicLinks();
        return instance;
    }

    /** Succeeds with null when the Intent carries no link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        PendingDynamicLinkData data = intent != null && intent.getData() != null ? new PendingDynamicLinkData(intent.getData()) : null;
        Log.i("FirebaseDynamicLinks", "pending link " + (data != null ? data.getLink() : null));
        // Any data URI counts as a link here, unlike Firebase.
        return Tasks.forResult(data);
    }
}
