/*
 * Subclass that supplies Splash instances; it keeps the given context and reroutes hideSplash
 * through a Handler on the main looper.
 */
package ru.meldato.experiment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Splash_
  extends Splash
{
  private Handler handler_;
  private Context context_;

  private Splash_(Context context) {
    handler_ = new Handler(Looper.getMainLooper());
    context_ = context;
    init_();
  }

  public static Splash_ getInstance_(Context context) {
    return new Splash_(context);
  }

  private void init_() {
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  /**
   * Runs the parent hideSplash 400 ms later on the main thread, whatever thread calls this.
   */
  public void hideSplash() {
    handler_.postDelayed(new Runnable() {


      public void run() {
        Splash_.super.hideSplash();
      }

    }
    , 400);
  }

}
