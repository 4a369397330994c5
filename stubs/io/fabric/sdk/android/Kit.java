/*
 * Stand-in for the Fabric SDK's kit (a crash-reporting service that can't be had here).
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit<Result> {

    protected Context context;

    protected abstract Result doInBackground();
}
