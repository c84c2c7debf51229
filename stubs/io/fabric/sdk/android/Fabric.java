// Stand-in (stubs/): crash-report kit loader; logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        // Starts no kit.
        Log.i("Fabric", "kits " + Arrays.toString(kits));
    }
}
