// Stands in for Fabric (unserved io.fabric.sdk.android): logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Logs only; the real one starts the kits.
     */
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
