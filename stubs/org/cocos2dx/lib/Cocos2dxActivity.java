/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib, absent here): onCreate loads the
 * native libraries, then builds the frame through init(); the GL view is a plain thread, no GL.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * onCreate stores the application context in the helper, then calls onLoadNativeLibraries, which
 * is empty in this stub (Cocos2d-x loads the native library named in the manifest there), then
 * init, which puts a text field and a renderer-bearing view into a full-screen frame.
 */
public abstract class Cocos2dxActivity extends Activity {

    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        onLoadNativeLibraries();
        init();
    }

    protected void onLoadNativeLibraries() {
    }

    public void init() {
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Cocos2dxEditText editText = new Cocos2dxEditText(this);
        frame.addView(editText);
        mGLSurfaceView = onCreateView();
        frame.addView(mGLSurfaceView);
        mGLSurfaceView.setCocos2dxRenderer(createRenderer());
        mGLSurfaceView.setCocos2dxEditText(editText);
        setContentView(frame);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    protected Cocos2dxRenderer createRenderer() {
        return new Cocos2dxRenderer();
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }

    public void showDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Cocos2dxActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton("OK", null).show();
            }
        });
    }

    protected static boolean isAndroidEmulator() {
        return Build.PRODUCT.contains("sdk") || Build.FINGERPRINT.startsWith("generic");
    }
}
