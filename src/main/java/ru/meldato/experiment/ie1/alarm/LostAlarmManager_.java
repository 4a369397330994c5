/*
 * Subclass through which the LostAlarmManager singleton is created. It hands schedule and clearAll
 * to UiThreadExecutor with no delay, so the alarm and notification work runs on the UI thread
 * whichever thread called it.
 */
package ru.meldato.experiment.ie1.alarm;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class LostAlarmManager_
        extends LostAlarmManager
{

    private Context context_;

    private LostAlarmManager_(Context context) {
        context_ = context;
        init_();
    }

    public static LostAlarmManager_ getInstance_(Context context) {
        return new LostAlarmManager_(context);
    }

    @Override
    public void schedule(final int type, final String message, final long when, final String name) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LostAlarmManager_.super.schedule(type, message, when, name);
            }
        }, 0L);
    }

    @Override
    public void clearAll() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LostAlarmManager_.super.clearAll();
            }
        }, 0L);
    }

    private void init_() {
    }

    /**
     * Replaces only this class's stored context. The parent's mParent, set by init, is unchanged.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
