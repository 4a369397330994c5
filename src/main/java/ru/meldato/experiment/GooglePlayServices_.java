/*
 * Subclass that reposts unlockAchievement and postExp to a Handler, so the parent's versions run
 * later on the looper of the thread that built this object, with a RuntimeException logged instead
 * of thrown to the caller. getInstance_ makes a new instance on each call, and rebind swaps the
 * stored context.
 */
package ru.meldato.experiment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class GooglePlayServices_
    extends GooglePlayServices
{

    private Context context_;
    /**
     * Bound at construction to the creating thread's looper, so construction must happen on a
     * thread that has one.
     */
    private Handler handler_ = new Handler();

    private GooglePlayServices_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {


        }
    }

    /**
     * Casts the context to Activity, so it needs an Activity context or it throws.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if ((context_ instanceof Activity)) {
            Activity context_ = ((Activity) this.context_);
        }
    }

    public static GooglePlayServices_ getInstance_(Context context) {
        return new GooglePlayServices_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns at once; the achievement is unlocked when the handler runs the runnable.
     */
    public void unlockAchievement(final String achievement) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    GooglePlayServices_.super.unlockAchievement(achievement);
                } catch (RuntimeException e) {
                    Log.e("GooglePlayServices_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void postExp(final int exp) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    GooglePlayServices_.super.postExp(exp);
                } catch (RuntimeException e) {
                    Log.e("GooglePlayServices_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
