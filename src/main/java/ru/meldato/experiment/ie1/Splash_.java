/*
 * Subclass handed out by Splash's factories. It keeps a context and moves hideSplash onto the UI
 * thread after a 400 ms delay, so mSplashShowing changes only when that task runs.
 */
package ru.meldato.experiment.ie1;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class Splash_
    extends Splash
{

    private Context context_;

    private Splash_(Context context) {
        context_ = context;
        init_();
    }

    public static Splash_ getInstance_(Context context) {
        return new Splash_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

    public void hideSplash() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                Splash_.super.hideSplash();
            }

        }
        , 400);
    }

}
