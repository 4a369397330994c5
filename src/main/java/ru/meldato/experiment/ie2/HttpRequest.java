/*
 * Blocking HTTP helpers that return a response body as a String, or "" on any failure. post sends
 * a POST with no body through a fresh client, reads it line by line and rejoins the lines with the
 * platform line separator. get builds a StreamReader, which performs the GET and reads the body on
 * a worker thread. The calling thread waits for that worker only until a deadline, so a stalled
 * body read is bounded by the timeout and not just by the socket timeout. get also logs the URL,
 * the body and the elapsed time.
 */
package ru.meldato.experiment.ie2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest {
	
	/**
	 * Used as the connect and socket timeout and as the overall read deadline.
	 */
	static final int sHttpRequestTimeout = 20000; // 20sec
		
    public static String get(String address) {
    	return get(address, sHttpRequestTimeout);
    }     
     
    public static String get(String address, int timeout) {

    	// Seconds as a double, used only for the elapsed-time log line.
    	double timeStart = System.currentTimeMillis() / 1000.0;		            
    	
    	String data = "";

        try {
			StreamReader reader = new StreamReader(address, timeout);						
			// A reader that timed out or failed leaves mReady false, which gives ""; an exception
			// from its constructor, such as a bad URL or a connect failure, is caught below and
			// also gives "".
			if (reader.mReady) data = reader.mResult; else data = "";						
        } catch (Exception e) {
        	Utils.log("HttpRequest::get Exception "+e.getMessage());
        	e.printStackTrace();
        } 
        
        double timeFin = System.currentTimeMillis() / 1000.0;
        
        Utils.log("HttpRequest::get"); 
        Utils.log("url: " + address);
        Utils.log("data: " + data); 
        Utils.log("time: " + String.valueOf(timeFin - timeStart) + " limit: " + String.valueOf(timeout / 1000.0));
                
        return data;
    }
    
    public static String post(String address) {
    	return post(address, sHttpRequestTimeout);
    }   
    
    /**
     * Appended after each line that is read, so a non-empty body always ends with a separator and
     * its original line endings are replaced.
     */
    static final String sEndl = System.getProperty("line.separator");
    
    /**
     * timeout is the connect and socket timeout; any exception is printed and "" returned.
     */
    public static String post(String address, int timeout) {
    	String data = "";
        try {    		            
	        HttpPost post = new HttpPost(address);
	        HttpClient client = new DefaultHttpClient();    	
	        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
	        HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
	        HttpResponse response = client.execute(post);	       	        
	        
			BufferedReader reader = null;
			StringBuilder sb = new StringBuilder();
			try {
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append(sEndl);
				}
				data = sb.toString();	
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}        
         }catch(Exception e)
         {
        	 e.printStackTrace();
         }
         return data;
    }   
        
    /**
     * Does all its work in the constructor, so mReady and mResult are final once it returns;
     * mRunning turns false only at its end.
     */
    static class StreamReader {    	    			
    	public boolean mReady = false;
    	public boolean mRunning = true;    	    	
    	public long    mStartTimeMillis = 0;
    	public long    mMaxTimeMillis = 0;    	
    	public String  mResult = null;    	
    	public String  mError = null;    	
    	
    	InputStream mStream = null;
    	    	    	
    	
    	StreamReader(String strUrl, long timeout) throws Exception {    	
                        		
    		mStartTimeMillis = System.currentTimeMillis();
    		// The deadline also covers the connect and execute steps below, because the worker's
    		// wait time is measured from here.
    		mMaxTimeMillis = mStartTimeMillis + timeout;
    		            
            URL url = new URL(strUrl);            
            HttpGet get = new HttpGet(url.toURI());
            
            HttpParams params = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            
            HttpConnectionParams.setConnectionTimeout(params, (int)timeout);          
            HttpConnectionParams.setSoTimeout(params, (int)timeout);

            HttpClient httpClient = new DefaultHttpClient(params);

            HttpResponse response = httpClient.execute(get);
            mStream = response.getEntity().getContent();
            
            // mWorker is a field initializer, so the thread object already exists when the
            // constructor body runs; mStream must be set before start because run reads it.
            mWorker.start();            
                        
            long stillAvailable = mMaxTimeMillis - System.currentTimeMillis();
            // Example: if execute returns 19950 ms into a 20000 ms timeout, only 50 ms remain, and
            // this floor raises it so the worker still gets 100 ms.
            if (stillAvailable < 100) stillAvailable = 100;
            
            mWorker.join(stillAvailable);
        	        
            // On timeout, closing the stream makes the worker's blocked read fail, so the thread
            // can end; mReady is already false whatever the worker writes later.
            if (mWorker.isAlive()) {
            	mStream.close();
            	mReady = false;
            } else {                		
	        	// join has returned after the worker ended, so its write to mResult is visible
	        	// here; null means it hit an exception or reached the deadline before the end of
	        	// the stream.
	        	if (mResult == null) {
	    			mReady = false;
	    		} else {
	    			mReady = true;
	    		}
            }                        

            // Gives the worker up to one more second to exit after a close.
            mWorker.join(1000);
            
            if (mWorker.isAlive())            	
            	Utils.log("ERROR in HttpRequest::StreamReader::Thread can't finish worker thread");            	                                        
                        	            
            mRunning = false;
    	}
    	
    	Thread mWorker = new Thread() {
    		@Override
    		public void run() { 	    		    			    			    			
    			try {    				
    				byte[] buffer = new byte[1024];    				
	    			boolean ok = false;   				    			
	    			ByteArrayOutputStream body = new ByteArrayOutputStream();
	    			
	    			// The deadline is checked only between reads, so one blocking read can overrun
	    			// it until the socket timeout or the constructor's close ends it.
	    			while (!ok && System.currentTimeMillis() < mMaxTimeMillis) {	    	    			
		    			int byteread = mStream.read(buffer, 0, buffer.length); 
		    	    	
		    			if (byteread == -1) {		    	    				    				
		    				ok = true;
		    				continue;
		    			}	 		    			
	    			    
	    				// The bytes are decoded together at the end, so a multibyte UTF-8 char
	    				// split between reads stays whole.
	    				body.write(buffer, 0, byteread);
	    			}    			
	    			
	    	    	// Only a body read to the end of the stream becomes mResult; a partial body
	    	    	// left by a deadline exit is discarded.
	    	    	if (ok)
	    	    		mResult = body.toString("UTF-8");	    	    	    	    					
    			}
    			catch(Exception e)
    	        {
    				// mResult stays null here, which the constructor reads as not ready.
    				mError = e.getMessage();
    				Utils.log("HttpRequest::StreamReader::Thread: Exception " + e.getMessage());    				
					e.printStackTrace();    				
    	        }    				    			                                        
        	}
        };        
    }
}
