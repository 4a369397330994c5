/*
 * Cocos2d-x renderer that draws only while resumed and after native init, and notifies the splash
 * screen after each drawn frame. Once the GL surface exists, it hands the game activity to
 * AdReferralGetter with native posting enabled.
 */
package ru.meldato.experiment.ie2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxRenderer;

final class CocosRenderer extends Cocos2dxRenderer
{
    boolean mEnableRender = true;

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (mEnableRender && mNativeInitCompleted)
        {
            nativeRender();

            // Notify the splash that a frame has been rendered
            Splash.__this.onHideSplash();
        }
    }

    @Override
    public void handleOnPause()
    {
        super.handleOnPause();
        // The flag is cleared after super's pause and set before super's resume, so no frame
        // renders while paused.
        mEnableRender = false;
    }

    @Override
    public void handleOnResume()
    {
        mEnableRender = true;
        super.handleOnResume();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        super.onSurfaceCreated(gl, config);
        AdReferralGetter.refreshContext(IEGameActivity.__this, true);
    }
}
