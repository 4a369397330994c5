/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib, absent here). No GL: a plain
 * thread that, while resumed, calls the renderer's onSurfaceCreated once and then onDrawFrame
 * frame after frame, and runs the queued events. It stops when the view leaves its window.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Extends View, not GLSurfaceView as in Cocos2d-x, so there is no GL context: a daemon thread runs
 * queued events first, waits up to 16 ms for one, then calls the renderer with null GL arguments;
 * setEGLConfigChooser ignores its arguments, and a new view stops the previous view's thread.
 */
public class Cocos2dxGLSurfaceView extends View {

    private static final long FRAME_MS = 16;
    private static Cocos2dxGLSurfaceView sInstance;

    private final LinkedBlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<Runnable>();
    private volatile Cocos2dxRenderer mRenderer;
    private volatile boolean mResumed;
    private volatile boolean mRunning = true;
    private boolean mSurfaceCreated;
    private Cocos2dxEditText mEditText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        if (sInstance != null) {
            sInstance.mRunning = false;
        }
        sInstance = this;
        Thread glThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "GLThread");
        glThread.setDaemon(true);
        glThread.start();
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    private void loop() {
        try {
            while (mRunning) {
                Runnable event = mEvents.poll(FRAME_MS, TimeUnit.MILLISECONDS);
                if (event != null) {
                    event.run();
                    continue;
                }
                Cocos2dxRenderer renderer = mRenderer;
                if (!mResumed || renderer == null) {
                    continue;
                }
                if (!mSurfaceCreated) {
                    mSurfaceCreated = true;
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, getWidth(), getHeight());
                }
                renderer.onDrawFrame(null);
            }
        } catch (InterruptedException e) {
            mRunning = false;
        }
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        // no GL context here: the chosen configuration changes nothing
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mRenderer = renderer;
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText) {
        mEditText = editText;
    }

    public void queueEvent(Runnable event) {
        mEvents.add(event);
    }

    public void onResume() {
        mResumed = true;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.handleOnResume();
            }
        });
    }

    public void onPause() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.handleOnPause();
            }
        });
        mResumed = false;
    }

    public void handleDeviceLock() {
        onPause();
    }

    public void handleDeviceUnlock() {
        onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRunning = false;
    }
}
