/*
 * Plays a bundled video full screen in a dialog over the Cocos2d-x GL view and reports its end to
 * native code. Callers use the static onPlay and onClose, which move the work to the activity's UI
 * thread and use a lazily created single instance. Both the end of playback and the dialog's
 * dismissal queue a task on the GL thread that calls nativeFinished and then close. The mDialog
 * null check lets only the first of those two tasks report.
 */
package ru.meldato.experiment.ie1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Video {

		private static Video __this = null;
		
		static String TAG = "Video";
		
		IEGameActivity mParent = null;
		Cocos2dxGLSurfaceView mGL = null;
		VideoView mVideo = null;
		
		AlertDialog mDialog = null; 

		
		public Video(IEGameActivity context) 
		{
			mParent = context;
			mGL = mParent.mGLView;
	    }
		
		/**
		 * Built on first use from IEGameActivity.__this, taking that activity's mGLView as it is
		 * at that moment; later calls return the same instance.
		 */
		static Video singleton()
		{
			if( __this == null )
			{
				__this = new Video(IEGameActivity.__this);
			}
			return __this;
		}	
		
		public static void onPlay (final String name)
		{
			Log.d(TAG, " static void onPlay (" + name + ")");
			singleton().mParent.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					singleton().play(name);
				}
			});
		
		}
	    
	    public static void onClose()
		{
	    	singleton().mParent.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					singleton().close();
				}
			});
		}

	    /**
	     * Cancelling the dialog fires its dismiss listener, whose queued task then finds mDialog
	     * null and reports nothing more.
	     */
	    public void close()
		{
			if( mDialog!= null) mDialog.cancel();
			mDialog = null;
			mVideo = null;
		}
	    
	    public void play(String name)
		{
	    	Log.d(TAG, " void play (" + name + ")");
	    	
	    	int w = mParent.getResources().getDisplayMetrics().widthPixels;
	    	int h = mParent.getResources().getDisplayMetrics().heightPixels;
	    	Log.d(TAG, "w h = " + String.valueOf(w) + " " + String.valueOf(h));
	    	
	    	// Builds a resource URI for the raw resource teaser in this package.
	    	String uriPath = "android.resource://"+ mParent.getApplication().getPackageName() +"/raw/teaser";
	    	Uri uri = Uri.parse(uriPath);	    	
	    	mVideo = new VideoView(mParent);
	    	mVideo.setVideoURI(uri);
	    	mVideo.requestFocus();
	    	mVideo.start();
	    	// Places the video's surface above the content of its window.
	    	mVideo.setZOrderOnTop(true);
	    	LinearLayout lh = new LinearLayout( mParent );
	    	lh.setOrientation(LinearLayout.HORIZONTAL);
	    	lh.setGravity(Gravity.CENTER);
	    	lh.addView(mVideo);
	    	
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
	    	builder.setView(lh);
	    	
	    	mDialog = builder.create();
	    	// Copies the dialog window's attributes so that only the width and height change,
	    	// making the dialog fill the screen.
	    	LayoutParams lp = new LayoutParams();
	    	lp.copyFrom(mDialog.getWindow().getAttributes());
	    	lp.width = LayoutParams.MATCH_PARENT;
	    	lp.height = LayoutParams.MATCH_PARENT;
	    	mDialog.show();
	    	mDialog.getWindow().setAttributes(lp);
	    	
	    	   
	    	mVideo.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					// Moves the end report onto the GL thread, where nativeFinished and close then
					// run.
					mGL.queueEvent(new Runnable() {
						
						@Override
						public void run() {
							if( mDialog == null ) return;
							nativeFinished( );
							close();
						}
					});
				}
				
			});
	    	
	    	
	    	mDialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {

					mGL.queueEvent(new Runnable() {
						
						@Override
						public void run() {
							if( mDialog == null ) return;
							nativeFinished();
							close();
						}
					});
				}
			});
	    	
		}

	    
	    /**
	     * Implemented in native code and called from the GL-thread tasks queued in play.
	     */
	    public static native void nativeFinished();
		
}
