/*
 * Subclass that EXGoogleAnalytics instantiates through getInstance_, which returns a new object on
 * every call, holding the given context; rebind replaces that context.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;

public final class EXGoogleAnalytics_
        extends EXGoogleAnalytics {

    private Context context_;

    private EXGoogleAnalytics_(Context context) {
        context_ = context;
        init_();
    }

    public static EXGoogleAnalytics_ getInstance_(Context context) {
        return new EXGoogleAnalytics_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
