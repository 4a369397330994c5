package ru.meldato.experiment.ie1;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxRenderer;

final class CocosRenderer extends Cocos2dxRenderer {
    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until rendering is enabled, shown to the user and initialised. Each
        // drawn frame ticks the splash, which hides after the first frames.
        if (mEnableRender && mPresentedToUser && isInit) {
            nativeRender();
            // Splash.__this must be set before the first frame is drawn. This runs on every drawn
            // frame, not only the first.
            Splash.__this.onHideSplash();
        }
    }
}
