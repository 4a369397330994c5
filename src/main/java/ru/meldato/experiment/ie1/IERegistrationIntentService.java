/*
 * Gets the Firebase instance token and passes it to Facebook app events, to Adjust, and through
 * GCMIntentService to native code. refreshToken normally runs this on the IntentService worker
 * thread. If starting the service throws, it runs on the caller's thread instead.
 */
package ru.meldato.experiment.ie1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

public class IERegistrationIntentService extends IntentService
{

    public IERegistrationIntentService()
    {
        super("RegIntentService");
    }

    public static void refreshToken(Context context)
    {
        try
        {
            Intent in = new Intent(context, IERegistrationIntentService.class);
            context.startService(in);
        }
        catch (Exception e)
        {
            updateToken();
        }
    }

    static void updateToken()
    {
        String token = "";
        try
        {
            // On failure the token stays "" and that empty value is still passed on.
            token = FirebaseInstanceId.getInstance().getToken();
        }
        catch (Exception e)
        {
        }

        try
        {
            // All three calls share one try block, so an exception in one skips those after it and
            // is reported to Crashlytics.
            AppEventsLogger.setPushNotificationsRegistrationId(token);
            Adjust.setPushToken(token);
            GCMIntentService.onPostNewPushId(token);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    @Override
    public void onHandleIntent(Intent intent)
    {
        updateToken();
    }

}
