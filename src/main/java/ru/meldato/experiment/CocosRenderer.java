/*
 * Renders a frame only when rendering is enabled, the view is presented and init has finished,
 * then hides the splash after each rendered frame.
 */
package ru.meldato.experiment;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxRenderer;

final class CocosRenderer extends Cocos2dxRenderer {
    @Override
	public void onDrawFrame(GL10 gl) {
		if(mEnableRender == true && mPresentedToUser == true && isInit == true) {
			nativeRender();
			Splash.__this.onHideSplash();
		}
	}
}
