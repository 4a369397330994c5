/*
 * Fetches an InstanceID push token on the IntentService worker thread, then hands it to the
 * Facebook app-events logger and to both game-side GCMIntentService receivers, in that order. Any
 * exception is logged and swallowed, so a failed fetch reaches no receiver.
 */
package ru.meldato.experiment;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.iid.InstanceID;

import ru.meldato.experiment.ie1.GCMIntentService;

public class IERegistrationIntentService extends IntentService {

    public IERegistrationIntentService() { super("RegIntentService"); }

    @Override
    public void onHandleIntent(Intent intent) {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = "YOUR_GCM_SENDER_ID";
            String scope = "GCM";

            // A blocking network call, which is allowed here because onHandleIntent runs off the
            // main thread.
            String pushId = instanceID.getToken(senderId, scope, null);

            AppEventsLogger.setPushNotificationsRegistrationId(pushId);
            GCMIntentService.onPostNewPushId(pushId);
            ru.meldato.experiment.ie2.GCMIntentService.onPostNewPushId(pushId);
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
