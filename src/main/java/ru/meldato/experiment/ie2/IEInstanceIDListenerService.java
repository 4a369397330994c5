/*
 * Both the token-refresh callback and the static refreshToken, which IEGameActivity calls at
 * startup, start IERegistrationIntentService to fetch and publish a fresh push token.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IEInstanceIDListenerService extends InstanceIDListenerService
{

    @Override
    public void onTokenRefresh()
    {
        Intent intent = new Intent(this, IERegistrationIntentService.class);
        startService(intent);
    }

    public static void refreshToken(Context ctx)
    {
        Intent intent = new Intent(ctx, IERegistrationIntentService.class);
        ctx.startService(intent);
    }
}
