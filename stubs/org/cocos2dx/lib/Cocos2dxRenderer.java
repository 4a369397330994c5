/*
 * Stand-in for the Cocos2d-x engine's renderer (org.cocos2dx.lib, absent here). Draws nothing;
 * its flags become true once the surface exists, as the engine's do after native init.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

    protected volatile boolean mEnableRender;
    protected volatile boolean mPresentedToUser;
    protected volatile boolean isInit;
    protected volatile boolean mNativeInitCompleted;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        isInit = true;
        mNativeInitCompleted = true;
        mPresentedToUser = true;
        mEnableRender = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        nativeRender();
    }

    protected static void nativeRender() {
        // the engine's frame: nothing to draw without GL
    }

    /**
     * Only clears a flag here; the engine's renderer also calls its native onPause.
     */
    public void handleOnPause() {
        mEnableRender = false;
    }

    public void handleOnResume() {
        mEnableRender = true;
    }
}
