/*
 * IEObroRio.createInstanceWithContext gets this subclass through getInstance_. Every getInstance_
 * call makes a new instance, so the single-instance check lives in that caller.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;

public final class IEObroRio_
    extends IEObroRio
{

    private Context context_;

    private IEObroRio_(Context context) {
        context_ = context;
        init_();
    }

    public static IEObroRio_ getInstance_(Context context) {
        return new IEObroRio_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
