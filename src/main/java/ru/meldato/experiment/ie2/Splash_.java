/*
 * AndroidAnnotations subclass of Splash. getInstance_ returns a new object on each call, and
 * hideSplash is overridden to post the base hideSplash to the UI thread with a 400 ms delay.
 */
package ru.meldato.experiment.ie2;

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
        // Each call builds a fresh instance; Splash caches the one it keeps in __this.
        return new Splash_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void hideSplash() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                Splash_.super.hideSplash();
            }
        }, 400L);
    }

}
