/*
 * One-slot handshake between runJS and the page: tryLock marks a query busy and clears the result,
 * the page's processHTML call stores the answer and clears the flag, and weitResalt polls that
 * flag.
 */
package ru.meldato.experiment;

import android.util.Log;
import android.webkit.JavascriptInterface;

class JavaScriptInterface 
{
    private volatile String mRes="";
    private volatile boolean isInWork =false;
    
    @JavascriptInterface
    public void processHTML(String html) 
    {
    	Log.d("JavaScriptInterface", "processHTML: "+html);
        mRes = html;
        isInWork=false;
    }
    
    public boolean tryLock()
    {
    	if (isInWork)
    	{
    		return false;
    	}
    	
    	isInWork=true;
    	mRes="";
    	
    	return true;
    }
    
    public void unlock()
    {
    	isInWork=false;
    }
    
    // polls every 10 ms for up to dt seconds until processHTML delivers a result
    public String weitResalt(double dt)
    {
    	// With dt = 10.0, i starts at 1000 + 2 = 1002, allowing up to 1003 sleeps of 10 ms, about
    	// 10.03 seconds.
    	int i=(int) (dt/0.01);
    	i+=2;
    	while (i>=0) 
    	{
    		if (isInWork)
    		{
    			--i;
    			try {Thread.sleep(10);} 
    			catch (InterruptedException e) {}
    			
    		} else {
    			return mRes;
    		}
    	} //while
    	
    	//timeOut
    	return "";
    }
}
