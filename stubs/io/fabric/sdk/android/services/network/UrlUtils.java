// Stand-in (stubs/): URL helper of the crash-report kit.
package io.fabric.sdk.android.services.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
    private UrlUtils() {
    }

    /** Form-encodes the text as UTF-8; null gives "". */
    public static String urlEncode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
