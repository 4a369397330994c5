/*
 * ApplicationDemo registers this receiver for user-present and screen-off broadcasts. It forwards
 * them through __this to the live activity's unlock and lock handlers and ignores any other
 * action.
 */
package ru.meldato.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DeviceUnlockReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.d("ru.meldato.experiment", "_______________ACTION_USER_PRESENT____________");
            ApplicationDemo.__this.handleDeviceUnlock();
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d("ru.meldato.experiment", "_______________ACTION_SCREEN_OFF____________");
            ApplicationDemo.__this.handleDeviceLock();
        }
    }
}
