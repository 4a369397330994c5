/*
 * Concrete subclass created by Statistic's factory. It only stores the given context, which rebind
 * replaces, and its init_ hook does nothing.
 */
package ru.meldato.experiment.ie1;

import android.content.Context;

public final class Statistic_
    extends Statistic
{

    private Context context_;

    private Statistic_(Context context) {
        context_ = context;
        init_();
    }

    public static Statistic_ getInstance_(Context context) {
        return new Statistic_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
