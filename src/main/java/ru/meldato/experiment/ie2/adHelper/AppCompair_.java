package ru.meldato.experiment.ie2.adHelper;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class AppCompair_
  extends AppCompair
{

  private Context context_;

  private AppCompair_(Context context) {
    context_ = context;
    init_();
  }

  /**
   * Each call builds a new instance; the singleton is kept by
   * AppCompair.createInstanceWithContext.
   */
  public static AppCompair_ getInstance_(Context context) {
    return new AppCompair_(context);
  }

  private void init_() {
  }

  /**
   * Points this same instance at a new context, keeping its other state.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  /**
   * Runs the lookup on a background thread, since it makes network requests.
   */
  @Override
  void getAppName_Thread(final String url) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          AppCompair_.super.getAppName_Thread(url);
        } catch (final Throwable e) {
          // An error in the background lookup goes to the default uncaught-exception handler
          // instead of ending silently in the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  /**
   * Posts the result to the UI thread with no delay.
   */
  @Override
  public void saveAppNameCB_Ui(final String appName) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        // The parent's handler, now running on the UI thread.
        AppCompair_.super.saveAppNameCB_Ui(appName);
      }

    }
    , 0L);
  }

}
