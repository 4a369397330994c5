/*
 * Statistic subclass returned by getInstance_; it only keeps the given context, and init_ and
 * rebind do no further setup.
 */
package ru.meldato.experiment;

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

  private void init_() {
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
