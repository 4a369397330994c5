/*
 * Extends the Crashlytics NDK kit so that, after its background work, a found native crash event
 * is recorded through IEApplication's native crash flag.
 */
package ru.meldato.experiment.ie1;

import android.content.Context;

import com.crashlytics.android.ndk.CrashlyticsNdk;

class MyCrashlyticsNdk extends CrashlyticsNdk{

    Context mContext;
    
    public MyCrashlyticsNdk(Context context) {
        mContext = context;
    }
    
    @Override
    protected Void doInBackground(){
        // The superclass runs first so the crash event data is loaded before it is checked.
        super.doInBackground();
        if (getCrashEventData() != null) {
            IEApplication.setNdkWasCrashed(true, mContext);        
        }
        return null;
    }
}
