/*
 * Concrete subclass that createInstanceWithContext instantiates. schedule and clearAll are
 * overridden to post the parent implementation to the main thread through UiThreadExecutor with
 * zero delay, so both return before the work runs.
 */
package ru.meldato.experiment.ie2.alarm;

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
    // Each call builds a new object; LostAlarmManager.createInstanceWithContext keeps the single
    // instance.
    return new LostAlarmManager_(context);
  }

  private void init_() {
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  public void schedule(final int iType, final String msg, final long when, final String sNotifName) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LostAlarmManager_.super.schedule(iType, msg, when, sNotifName);
      }

    }
    , 0L);
  }

  @Override
  public void clearAll() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LostAlarmManager_.super.clearAll();
      }

    }
    , 0L);
  }

}
