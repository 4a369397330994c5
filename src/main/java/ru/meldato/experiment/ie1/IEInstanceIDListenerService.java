/*
 * Starts IERegistrationIntentService whenever the system reports a refreshed instance ID token. A
 * static helper lets other code trigger the same start from any context.
 */
package ru.meldato.experiment.ie1;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IEInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, IERegistrationIntentService.class);
        startService(intent);
    }
    
    public static void refreshToken(Context context) {
        Intent intent = new Intent(context, IERegistrationIntentService.class);
        context.startService(intent);
    }
}
