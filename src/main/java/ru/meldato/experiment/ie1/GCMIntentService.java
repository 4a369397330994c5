/*
 * Hands a new push id to native code by queuing the call on the GL view's thread; when no
 * IEGameActivity instance exists, the id is dropped.
 */
package ru.meldato.experiment.ie1;

public class GCMIntentService
{
    public static void onPostNewPushId(final String pushId)
    {
        if (IEGameActivity.__this != null)
        {
            IEGameActivity.__this.mGLView.queueEvent
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        nativePostNewPushId(pushId);
                    }
                }
            );
        }
    }

    static native void nativePostNewPushId(String pushId);
}
