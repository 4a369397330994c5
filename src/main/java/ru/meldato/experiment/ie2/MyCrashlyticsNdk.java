/*
 * Runs the Crashlytics NDK kit's background work, then sets IEApplication's NDK crash flag when
 * native crash data was found, for IEGameActivity to read at its next start.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;

import com.crashlytics.android.ndk.CrashlyticsNdk;

class MyCrashlyticsNdk extends CrashlyticsNdk {

    Context mContext;

    public MyCrashlyticsNdk(Context ctx){
        mContext = ctx;
    }

    @Override
    protected Void doInBackground() {

        super.doInBackground();
        if(getCrashEventData() != null){
            IEApplication.setNdkWasCrashed(true, mContext);
        }
        return null;
    }
}
