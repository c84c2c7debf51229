// Stand-in (stubs/): social share dialog; logs what would be shared and shows nothing.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Log.i("ShareDialog", "share " + content);
    }
}
