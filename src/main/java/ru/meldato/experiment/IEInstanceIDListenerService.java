package ru.meldato.experiment;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Hands every token refresh to the registration service, which fetches the token and forwards it;
 * nothing is stored here.
 */
public class IEInstanceIDListenerService extends InstanceIDListenerService {

    // Called if InstanceID token is updated. Note that this is called when the InstanceID token
    // is initially generated so this is where you would retrieve the token.

    @Override
    public void onTokenRefresh() {
        // Make sure we are saving google push Id
        Intent intent = new Intent(this, IERegistrationIntentService.class);
        // Starting the service also covers the first token generation, not only later refreshes.
        startService(intent);
    }

    /**
     * Lets app code force registration through the same path as a token refresh.
     */
    public static void refreshToken(Context context) {
        Intent intent = new Intent(context, IERegistrationIntentService.class);
        context.startService(intent);
    }
}
