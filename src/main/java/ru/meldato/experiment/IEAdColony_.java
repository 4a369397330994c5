/*
 * Subclass that runs showVideo through a Handler: the call returns at once and the parent's
 * showVideo runs later on the looper of the thread that built this object, which suits the
 * parent's @UiThread method, with a RuntimeException only logged. getInstance_ makes a new
 * instance on each call, and rebind replaces the stored context.
 */
package ru.meldato.experiment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class IEAdColony_
    extends IEAdColony
{

    private Context context_;
    private Handler handler_ = new Handler();

    private IEAdColony_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {


        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if ((context_ instanceof Activity)) {
            Activity context_ = ((Activity) this.context_);
        }
    }

    public static IEAdColony_ getInstance_(Context context) {
        return new IEAdColony_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void showVideo() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    IEAdColony_.super.showVideo();
                } catch (RuntimeException e) {
                    Log.e("IEAdColony_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
