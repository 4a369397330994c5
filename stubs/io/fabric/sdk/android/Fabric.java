/*
 * Stand-in for the Fabric SDK (a crash-reporting service that can't be had here): it starts
 * each kit it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Kits start synchronously here; Fabric starts them in the background.
     */
    public static void with(Context context, Kit<?>... kits) {
        for (Kit<?> kit : kits) {
            kit.context = context.getApplicationContext();
            kit.doInBackground();
        }
    }
}
