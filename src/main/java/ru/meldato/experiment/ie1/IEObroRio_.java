/*
 * Subclass that createInstanceWithContext creates through getInstance_. Each getInstance_ call
 * builds a new object, and because init_ is empty, the context is only stored.
 */
package ru.meldato.experiment.ie1;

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
