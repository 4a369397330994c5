/*
 * Wraps a single WebView that native game code opens, shows, hides and queries through static
 * calls, and reports page events back to native code. Static entry points post messages to a
 * Handler bound to the looper of the thread that built the instance, so processMessage changes the
 * ViewFlipper's views on that thread. On screens wider than 4.7 inches diagonally the WebView sits
 * inside a centred framed panel with a close button; otherwise it goes into the flipper alone.
 * Page start, finish, close and timeout events are queued onto the GL thread as native calls, and
 * runJS blocks its caller until the page answers through the HTMLOUT interface or about ten
 * seconds pass.
 */
package ru.meldato.experiment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

@SuppressWarnings("deprecation")
public class Browser extends WebViewClient 
{
	/**
	 * Message codes passed to the handler; processMessage acts on MSG_OPEN_URL, MSG_HIDE and
	 * MSG_SHOW, and any other code only makes the flipper visible.
	 */
	private static final int MSG_NONE  = 0;
	private static final int MSG_OPEN_URL  = 1;
	private static final int MSG_CLEAR_COOKIES  = 2;
	private static final int MSG_HIDE = 3;
	private static final int MSG_SHOW = 4;
	private static final int MSG_RUN_JS = 5;
	
	/**
	 * Lazily created instance shared by all the static methods; volatile so a thread that did not
	 * create it still sees the write.
	 */
	static private volatile Browser __this = null;
	static private String DTAG = "BrowserJava";
	
	private Timer mTimer = null;
	private float mRatio=1f;
	private int mWidth=0, mHeight =0;
	private ApplicationDemo mParent = null;
	public  Cocos2dxGLSurfaceView mGL  = null;
	private Handler mHandler = null;
	public WebView mWebView = null;
	private AlertDialog mDialog=null;
	JavaScriptInterface mJSI=null;
	Animation mAnimHide=null;
	
	private LinearLayout mMain9 = null;
	private LinearLayout mInternal9 = null;
	private FrameLayout mMainFrameLayout = null;
	
	private ImageButton mCloseButton=null;
	private boolean mUseShell=false;
	/**
	 * True after MSG_SHOW adds a view to the flipper and false after MSG_HIDE; read through
	 * isOpen().
	 */
	private boolean mIsOpen=false;
	/**
	 * Host of the last URL loaded through MSG_OPEN_URL; shouldOverrideUrlLoading keeps links to
	 * this host inside the WebView.
	 */
	private String mHost=null;
	
	public boolean isOpen() { return mIsOpen;}
	
	private Browser(final ApplicationDemo context)
	{
		mParent = context;
		mGL = mParent.mGLView;
		
		// Example: an xdpi of 300 gives 300/150 = 2, then 2 * 0.75 = 1.5, so dip(30) becomes 45
		// pixels.
		mRatio = mParent.getResources().getDisplayMetrics().xdpi/150f;
		mRatio*=0.75f;
		
		// The Handler must exist before any static call posts to it; its no-argument constructor
		// binds it to the current thread's looper, so the first construction must happen on a
		// thread that has one.
		initHandler();
		
		mWebView = new WebView(context);
		mWebView.setWebViewClient(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mJSI = new JavaScriptInterface();
		// Pages can call window.HTMLOUT.processHTML, and runJS depends on that call to get its
		// result back.
		mWebView.addJavascriptInterface(mJSI, "HTMLOUT");
		
		DisplayMetrics dm = mParent.getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		// screen diagonal in inches
		double dd = Math.sqrt( Math.pow(w/dm.xdpi, 2.0) + Math.pow(h/dm.ydpi, 2.0) );
		Log.d(DTAG, "dd = "  + dd);
		
		// Example: 1280x800 pixels at 160 dpi is 8 by 5 inches, sqrt(64 + 25) ≈ 9.4, so the framed
		// panel is used.
		mUseShell = dd > 4.7 ;
		
		// Passes 90 percent of each screen side, along with 480 and 320, to Utils.IMaxVal; a
		// 1280-pixel width gives 1152 as the candidate.
		mWidth  = Utils.IMaxVal(480, (int)(w*.9));
		mHeight = Utils.IMaxVal(320, (int)(h*.9));
		
		// Starts on the blank page, the same content MSG_HIDE restores.
		mWebView.loadData(Utils.getBlankHtml(), "text/html", null);
		
		mAnimHide = AnimationUtils.loadAnimation(mParent, R.anim.go_prev_out);
		mAnimHide.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation) {
				

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Views are detached only after the hide animation ends, so the page stays on
				// screen while it slides out.
				mParent.mFlipper.removeAllViews();	
				Log.d(DTAG, "removeAll_____");
			}
			
		});//mAnimHide.setAnimationListener
		
		// Without the shell the panel views are not built, and MSG_SHOW adds the bare WebView
		// instead.
		if (mUseShell)
			init_interface(mWidth, mHeight, w, h);
	}
	
	
	private void init_main9(int w, int h)
	{
		mMain9 = new LinearLayout(mParent);
    	mMain9.setOrientation(LinearLayout.VERTICAL);
    	LinearLayout bg = new LinearLayout(mParent);
    	
    	bg.setBackgroundResource(R.drawable.window);
    	
    	mMain9.addView(bg,  new LinearLayout.LayoutParams(
				w, h));	
	}
	
	private void init_internal9(int w, int h)
	{
		mInternal9 = new LinearLayout(mParent);
		mInternal9.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout bg = new LinearLayout(mParent);
		
		bg.setBackgroundResource(R.drawable.slot);
		mInternal9.addView(bg,  new LinearLayout.LayoutParams(
				w, h));
	}
	
	private void init_ll_title_ff(int w)
	{       
	    
	}
	
	private void init_interface(int w, int h, int fw, int fh)
	{
		// Offsets centre the w x h panel in the fw x fh screen; fw = 1280 and w = 1152 give
		// offset_w = 64.
		int offset_h = ((fh-h)/2);
		int offset_w = ((fw-w)/2);
		init_main9(w, h);
		mMain9.setPadding(offset_w, offset_h, 0, 0);
		
		// The slot is 30 dip narrower and 75 dip shorter than the window; its 15-dip side and
		// 60-dip top padding place it under the title area at the same offsets.
		init_internal9(w-(dip(30)), h-(dip(75)));
		mInternal9.setPadding(dip(15)+offset_w, dip(60)+offset_h, dip(15)+offset_w, dip(15)+offset_h);
		
		mCloseButton = new ImageButton(mParent);
		mCloseButton.setBackgroundResource(R.drawable.btnx);
		mCloseButton.setFocusable(false);
		
		
		
		// The close button only notifies native code through onClose; it does not hide the view
		// itself.
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d(DTAG, "Button Pressed!");
				onClose();
			}
		});
		
		mWebView.setFocusable(true);
		
		LinearLayout webLayout = new LinearLayout(mParent);
		webLayout.setOrientation(LinearLayout.VERTICAL);
		// The WebView sits 20 dip in from the panel sides and 65 dip from its top, matching the 40
		// and 85 dip taken off its size when it is added.
		webLayout.setPadding(dip(20)+offset_w, dip(65)+offset_h, dip(20)+offset_w, dip(20)+offset_h);
		
		LinearLayout closeBtnLayout = new  LinearLayout(mParent);
		closeBtnLayout.setOrientation(LinearLayout.VERTICAL);
		// Left and top padding move the 40-dip button to the panel's top-right corner: its left
		// edge is 53 dip before the panel's right edge and 13 dip below its top.
		closeBtnLayout.setPadding( w+offset_w-dip(53), dip(13)+offset_h, dip(13)+offset_w, h+offset_h+dip(-53));
		
		// A FrameLayout draws children in the order added, so window, slot, web view and close
		// button each lie above the one before.
		mMainFrameLayout = new FrameLayout(mParent);
		
		mMainFrameLayout.addView(mMain9);	
		mMainFrameLayout.addView(mInternal9);
		mMainFrameLayout.addView(webLayout);
		
		
		webLayout.addView(mWebView, new LinearLayout.LayoutParams(w-dip(40), h-dip(85)));
		mMainFrameLayout.addView(closeBtnLayout);
		closeBtnLayout.addView(mCloseButton,  new LinearLayout.LayoutParams(dip(40), dip(40)));
	}


	/**
	 * Creates the instance on first use from ApplicationDemo.__this, so that field must be set
	 * before any static method here runs.
	 */
	static public Browser singleton() 
	{
		if (__this == null)
			__this = new Browser(ApplicationDemo.__this);
		
		return __this;
	}
	
	/**
	 * Does nothing once an instance exists, even when a different context is passed.
	 */
	static public void createInstanceWithContext(final ApplicationDemo context) 
	{
		if (__this == null)
		{
			__this = new Browser(context);
			__this.mParent = context;
		}
	}
	
	private void initHandler()
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				processMessage(msg);
			}
		};// new Handler()
	}
	
	public void processMessage(Message msg)
	{
		final ViewFlipper flipper = mParent.mFlipper;
		// Runs for every message, MSG_HIDE included, since the hide animation plays on the visible
		// flipper.
		flipper.setVisibility(View.VISIBLE);
		
		switch (msg.what) 
		{
		case MSG_OPEN_URL:
			
			final String url = msg.obj.toString();
			Log.d(DTAG, "MSG_OPEN_URL: "+url);
			
			// Storing the host lets shouldOverrideUrlLoading tell same-site links from outside
			// ones.
			mHost = Uri.parse(url).getHost();
			mWebView.loadUrl(url);
			break;
			
		case MSG_HIDE:
			Log.d(DTAG, "MSG_HIDE");
			// Replaces the old page with the blank one before the hide animation starts.
			mWebView.loadData(Utils.getBlankHtml(), "text/html", null);
			
			flipper.startAnimation(mAnimHide);
			
			mIsOpen = false;
			break;
			
		case MSG_SHOW:
			
			Log.d(DTAG, "MSG_SHOW");
			// Stops a hide animation still in progress before a view is added again.
			flipper.clearAnimation();
			
			if (mUseShell)
			{
				// A view can have only one parent and adding one still attached throws, so the
				// flipper is emptied first when show follows show.
				if (mMainFrameLayout.getParent() != null)
				{
					Log.d(DTAG, "mMainFrameLayout already has parent");
					flipper.removeAllViews();
				}
		
				flipper.addView(mMainFrameLayout);
				mIsOpen = true;
				mWebView.requestFocus();
				Log.d(DTAG, "flipper.addView");
			}
			else
			{
				if (mWebView.getParent() != null)
				{
					Log.d(DTAG, "mWebView already has parent");
					flipper.removeAllViews();
				}
			
				flipper.addView(mWebView);
				mIsOpen = true;
				mWebView.requestFocus();	
			}
			break; 
		
		} //switch (msg.what) 
			
	}//public void processMessage(Message msg)
	
	
	public void onClose()
	{	
		
		// nativePageClosed runs on the GL thread through queueEvent, not on the caller's thread.
		mGL.queueEvent(new Runnable() 
		{
			public void run() 
			{
				nativePageClosed();
			}
		});// mGL.queueEvent
	}
	
	/**
	 * Callable from any thread; the load starts later on the handler's thread, so this returns
	 * before the page begins loading.
	 */
	static public void openURL(final String url) 
	{
		final Browser b = singleton();
		
		final Message msg = Message.obtain(b.mHandler, MSG_OPEN_URL);
		
		msg.obj = url;
		b.mHandler.sendMessage(msg);
	}
	
	static public void cleanCookies() 
	{
		CookieManager.getInstance().removeAllCookie();
	}
	
	
	static public void hide()
	{
		final Browser b = singleton();
		b.mHandler.sendMessage(Message.obtain(b.mHandler,  MSG_HIDE));
	}
	
	static public void show()
	{
		final Browser b = singleton();
		b.mHandler.sendMessage(Message.obtain(b.mHandler,  MSG_SHOW));
	}
	
	static public String runJS(String scr)
	{
		Browser b =singleton();
		
		// The script must leave its answer in a variable named res, which the appended call hands
		// back; "var res=document.title;" becomes "javascript:var
		// res=document.title;window.HTMLOUT.processHTML( res );".
		String s = "javascript:" + scr + "window.HTMLOUT.processHTML( res );";
		
		Log.d(DTAG, "runJS: "+s);
		
		// Yields an empty string on timeout or when another query already holds the interface.
		String ret = b.getStringFromJS(s);
	
		Log.d(DTAG, "ret: "+ret);
		
		return ret;
	}
	
	public String getStringFromJS(final String scr)
	{
		String s="";
		
		// tryLock both claims the interface and clears the old result, so a previous query's
		// answer is not returned.
		if ( mJSI.tryLock() ) 
		{
			// the WebView is called on the UI thread only; a caller on another thread waits here
			if (Looper.myLooper() == Looper.getMainLooper())
				mWebView.loadUrl(scr);
			else
				mHandler.post(new Runnable() { public void run() { mWebView.loadUrl(scr); } });
			// Waits up to 10 seconds for processHTML to store the answer; unlock then frees the
			// interface for the next query.
			s=mJSI.weitResalt(10.0);
			mJSI.unlock();
			
		} else {
			Log.d(DTAG, "getStringFromJS ERROR:  mJSI is locked");
		}
		
		return s;
	}
	
	@Override
	public void onPageStarted(WebView view, final String url, Bitmap favicon) 
	{
		super.onPageStarted(view, url, favicon);
		
		Log.d(DTAG, "onPageStarted: "+url);
		
		// A page that starts while another loads replaces its timeout, so only the latest load is
		// timed.
		if (mTimer!=null)
			mTimer.cancel();
		
		// give up on the page after a minute
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() 
		{
			@Override
			public void run()
			{
				// A TimerTask runs on the Timer's own thread, so stopLoading is posted to the
				// handler, while onClose can run here because it only queues work on the GL
				// thread.
				mHandler.post(new Runnable() { public void run() { mWebView.stopLoading(); } });
				onClose();
			}
			
		}, 60000);
		
		mGL.queueEvent(new Runnable() 
		{
			public void run() 
			{
				nativeStartOpenPage(url);
			}
		});
	}
	
	@Override
	public void onPageFinished(WebView view, final String url)
	{
		super.onPageFinished(view, url);
		// Loading finished, so the 60-second timeout is dropped.
		mTimer.cancel();
		Log.d(DTAG, "onPageFinished: "+url);
		
		mGL.queueEvent(new Runnable() 
		{
			public void run() 
			{
				nativePageOpend(url);
			}
		});
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
		// An error stops the timeout, and no native callback is sent for it here.
		mTimer.cancel();
		
		Log.i(DTAG, "onReceivedError code: "+errorCode + "\ndescription: " + description + "\nfailingUrl: " + failingUrl );
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		Log.d(DTAG, "shouldOverrideUrlLoading: "+url);
		// Only links to the host of the last openURL load stay in this WebView; a URL without a
		// host, or any link while mHost is null, goes to an outside app.
		if (mHost != null && mHost.equals(Uri.parse(url).getHost())) {
			view.loadUrl(url);
		} else try {
			// another site opens in the device's browser, without this page's HTMLOUT interface
			mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Log.d(DTAG, "can't open " + url + ": " + e);
		}
        // Returning true stops the WebView from loading the URL on its own; the branches above
        // decide where it goes.
        return true;
    }
	
	public static native void nativePageClosed();
	public static native void nativePageOpend(String url);
	public static native void nativeStartOpenPage(String url);
	
	/**
	 * Truncates toward zero; with mRatio 1.5, dip(15) = (int) 22.5 = 22.
	 */
	private int dip(int pix)
	{
		return (int)(mRatio * pix);
	}	

}
