/*
 * Hands a new push token to native code by queueing it on the game activity's mGLView; if no game
 * activity exists yet, the token is dropped.
 */
package ru.meldato.experiment.ie2;

public class GCMIntentService
{
    public static void onPostNewPushId(final String pushId)
    {
        IEGameActivity app = IEGameActivity.__this;
        if (app != null)
        {
            app.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativePostNewPushId( pushId );
                }
            });
        }
    }

    static native void nativePostNewPushId(String deviceToken);
}
