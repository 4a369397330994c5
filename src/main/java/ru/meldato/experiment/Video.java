/*
 * Plays the bundled raw "teaser" video full screen inside a dialog over the Cocos2d-x GL view and
 * tells native code when playback ends. onPlay and onClose move their work to the UI thread.
 * Playback completion and dialog dismissal both queue a check onto the GL thread; there, a
 * non-null mDialog means the video is still open, so nativeFinished is reported and close clears
 * the state.
 */
package ru.meldato.experiment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Video
{
	static private Video sInstance = null;
	static String TAG = "Video";
	ApplicationDemo mParent = null;
	Cocos2dxGLSurfaceView mGL = null;

	VideoView mVideo = null;
	AlertDialog mDialog = null;
	
	public Video(ApplicationDemo context)
	{
		mParent = context;
		mGL = mParent.mGLView;
	}
	
	static Video singleton()
	{
		// Creates the instance on first use from ApplicationDemo.__this; the constructor captures
		// that activity's GL view only once.
		if(sInstance == null)sInstance = new Video(ApplicationDemo.__this); 
		return sInstance; 
	}
	
	static public void onPlay(final String name)
	{
		Log.d(TAG, " static void onPlay (" + name + ")");
		
		singleton().mParent.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// sInstance is already set here because singleton() ran before the runnable was
				// posted.
				sInstance.play(name);
			}
		});	
	}
	
	
	static public void onClose()
	{
		singleton().mParent.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				singleton().close();
			}
		});
	}

	/**
	 * Runs from the UI thread through onClose and from the GL thread after playback; clearing
	 * mDialog is what keeps the queued dismiss check from reporting a second finish.
	 */
	public void close()
	{
		if(mDialog!= null)mDialog.cancel();
		mDialog = null;
		mVideo = null;
		
	}
	
	public void play(String name)
	{
		Log.d(TAG, " void play (" + name + ")");
		int w = mParent.getResources().getDisplayMetrics().widthPixels;
		int h = mParent.getResources().getDisplayMetrics().heightPixels;
		Log.d(TAG, "w h = " + String.valueOf(w) + " "+  String.valueOf(h));

		String uriPath = "android.resource://" + mParent.getApplication().getPackageName() + "/raw/teaser";
		Uri uri = Uri.parse(uriPath);
		mVideo = new VideoView(mParent);
		
		mVideo.setVideoURI(uri);
		mVideo.requestFocus();
		mVideo.start();
		
		// Places the video surface above the window so the GL surface does not cover it.
		mVideo.setZOrderOnTop(true);

		LinearLayout lh = new LinearLayout(mParent);
		lh.setOrientation(LinearLayout.HORIZONTAL);
		lh.setGravity(Gravity.CENTER);
		lh.addView(mVideo);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setView(lh);
		
		mDialog = builder.create();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copies the dialog window's current attributes so that only width and height change, both
		// to fill the screen.
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		lp.height = ViewGroup.LayoutParams.FILL_PARENT;

		mDialog.show();	
		mDialog.getWindow().setAttributes(lp);
		
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				mGL.queueEvent(new Runnable() {public void run() {
					// Completion and dismissal can both fire for one playback, but only the first
					// check to run sees mDialog set, so nativeFinished fires once. When onClose
					// cancels the dialog, mDialog is cleared before the dismiss check runs, so no
					// finish is reported.
					if(mDialog!=null)
					{
						nativeFinished();
						close();
					}
				}});
			}
		});
		
		mDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mGL.queueEvent(new Runnable() {public void run() {
					if(mDialog!=null)
					{
						nativeFinished();
						close();
					}
				}});
			}
		});
	}
	
	static public native void nativeFinished();
	
}
