package br.com.solrevan.solrevan.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Support chat. The chat is an outside service with no client in this build: the stand-in only
 * hands the conversation's tags to the log.
 */
public class ZenDesk {

    private static final String TAG = "ZenDesk";

    /**
     * tags must not be null. They are logged joined with " | ", e.g. {"a", "b"} → "a | b".
     */
    public static void startChat(Context context, String[] tags) {
        Log.i(TAG, "chat requested by " + context.getPackageName() + ", tags: " + TextUtils.join(" | ", tags));
    }
}
