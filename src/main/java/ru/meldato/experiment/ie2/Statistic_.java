/*
 * Statistic_.getInstance_ returns a new object holding the given context on each call; Statistic
 * keeps only the first one in its static instance.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;

public final class Statistic_ extends Statistic {


    private Context context_;

    private Statistic_(Context context) {
        context_ = context;
        init_();
    }

    public static Statistic_ getInstance_(Context context) {
        return new Statistic_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
