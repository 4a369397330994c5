/*
 * Fetches a GCM token on the IntentService worker thread and passes it to the Facebook events
 * logger and to GCMIntentService.onPostNewPushId.
 */
package ru.meldato.experiment.ie2;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.iid.InstanceID;

public class IERegistrationIntentService extends IntentService
{
    private static final String sGoogleServiceCode = "YOUR_GCM_SENDER_ID";

    public IERegistrationIntentService()
    {
        super("RegIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O, which is why it runs in onHandleIntent. On failure
            // the error goes to Crashlytics and no token is published.
            String token = instanceID.getToken(sGoogleServiceCode,
                    "GCM", null);
            AppEventsLogger.setPushNotificationsRegistrationId(token);
            GCMIntentService.onPostNewPushId(token);
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
